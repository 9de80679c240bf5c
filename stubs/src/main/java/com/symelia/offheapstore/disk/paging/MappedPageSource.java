/* Stand-in for the off-heap store library's MappedPageSource: pages and regions of one data file. */
package com.symelia.offheapstore.disk.paging;

import com.symelia.offheapstore.paging.Page;
import com.symelia.offheapstore.paging.PageSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Space in one file. Regions are handed out first-fit from the freed space, else at the end of the
 * file; pages are regions mapped into memory. Storage engines read and write regions through
 * {@link #getChannel()}. Opened without truncation, the whole existing file counts as free until
 * the owners of its regions claim them back with {@link #claimRegion}.
 */
public class MappedPageSource implements PageSource {

  private final RandomAccessFile raf;
  private final FileChannel channel;
  private final TreeMap<Long, Long> free = new TreeMap<Long, Long>();
  private final Map<Long, Long> allocated = new HashMap<Long, Long>();
  private long end;

  public MappedPageSource(File file) throws IOException {
    this(file, true);
  }

  /**
   * @param truncate true to start from an empty file, false to keep its contents for recovery
   */
  public MappedPageSource(File file, boolean truncate) throws IOException {
    this.raf = new RandomAccessFile(file, "rw");
    this.channel = raf.getChannel();
    if (truncate) {
      channel.truncate(0);
    } else {
      end = channel.size();
      if (end > 0) {
        free.put(0L, end);
      }
    }
  }

  public FileChannel getChannel() {
    return channel;
  }

  /**
   * Reserves {@code size} bytes of the file and returns their offset.
   */
  public synchronized long allocateRegion(long size) {
    for (Iterator<Map.Entry<Long, Long>> it = free.entrySet().iterator(); it.hasNext();) {
      Map.Entry<Long, Long> e = it.next();
      long address = e.getKey();
      long length = e.getValue();
      if (length >= size) {
        it.remove();
        if (length > size) {
          free.put(address + size, length - size);
        }
        allocated.put(address, size);
        return address;
      }
    }
    long address = end;
    end += size;
    allocated.put(address, size);
    return address;
  }

  /**
   * Gives back the region starting at {@code address}, merging it with free neighbours.
   */
  public synchronized void freeRegion(long address) {
    Long size = allocated.remove(address);
    if (size == null) {
      throw new IllegalArgumentException("No region at " + address);
    }
    long start = address;
    long length = size;
    Map.Entry<Long, Long> before = free.floorEntry(start);
    if (before != null && before.getKey() + before.getValue() == start) {
      free.remove(before.getKey());
      start = before.getKey();
      length += before.getValue();
    }
    Long after = free.get(start + length);
    if (after != null) {
      free.remove(start + length);
      length += after;
    }
    // The end never moves back, so pages placed there stay clear of unclaimed recovered data.
    free.put(start, length);
  }

  /**
   * Marks a region of a recovered file as in use again.
   */
  public synchronized void claimRegion(long address, long size) {
    Map.Entry<Long, Long> block = free.floorEntry(address);
    if (block == null || block.getKey() + block.getValue() < address + size) {
      throw new IllegalStateException("Region " + address + "+" + size + " is not free");
    }
    free.remove(block.getKey());
    if (block.getKey() < address) {
      free.put(block.getKey(), address - block.getKey());
    }
    long blockEnd = block.getKey() + block.getValue();
    if (blockEnd > address + size) {
      free.put(address + size, blockEnd - address - size);
    }
    allocated.put(address, size);
  }

  /**
   * Regions read back into memory: a page is a mapped region of the file, placed at its end so
   * that it never lands on recovered data not yet claimed back.
   */
  @Override
  public Page allocate(int size, boolean thief, boolean victim) {
    long address;
    synchronized (this) {
      address = end;
      end += size;
      allocated.put(address, (long) size);
    }
    try {
      MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, address, size);
      return new Page(buffer, address);
    } catch (IOException e) {
      freeRegion(address);
      return null;
    }
  }

  @Override
  public void free(Page page) {
    freeRegion(page.address());
  }

  public void close() throws IOException {
    try {
      channel.force(true);
    } finally {
      raf.close();
    }
  }
}
