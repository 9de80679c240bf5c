/* Stand-in for the restart store's log: an append-only file of committed transactions. */
package com.symelia.frs;

import com.symelia.frs.object.ObjectManager;
import com.symelia.frs.recovery.RecoveryException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.zip.CRC32;

/**
 * The log file {@code restart.log} in the store's folder: one block per committed transaction,
 * {@code [int length][int crc][records]}, each record {@code [byte kind][id][key][value]} with
 * length-prefixed parts. At startup the blocks are read up to the first torn or damaged one, the
 * last value of each live key is replayed into the object manager, and the log is rewritten to
 * hold just those values. Transactions committed before startup, or by the objects during the
 * replay, are kept in memory and logged after it.
 */
final class LogRestartStore implements RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> {

  private static final String LOG = "restart.log";
  private static final byte PUT = 1;
  private static final byte REMOVE = 2;
  private static final byte DELETE = 3;

  private final ObjectManager<ByteBuffer, ByteBuffer, ByteBuffer> objectManager;
  private final File directory;
  private final List<byte[]> early = new ArrayList<byte[]>();
  private FileChannel log;
  private boolean started;
  private boolean shutdown;

  LogRestartStore(ObjectManager<ByteBuffer, ByteBuffer, ByteBuffer> objectManager, File directory) {
    this.objectManager = objectManager;
    this.directory = directory;
  }

  @Override
  public synchronized Future<Void> startup() throws RecoveryException {
    if (started || shutdown) {
      throw new IllegalStateException("Restart store in " + directory + " already started");
    }
    File file = new File(directory, LOG);
    List<byte[]> committedBefore = new ArrayList<byte[]>(early);
    early.clear();
    Map<ByteBuffer, Map<ByteBuffer, ByteBuffer>> state = new LinkedHashMap<ByteBuffer, Map<ByteBuffer, ByteBuffer>>();
    try {
      if (file.isFile()) {
        ByteBuffer content = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        while (content.remaining() >= 8) {
          int length = content.getInt();
          int crc = content.getInt();
          if (length < 0 || length > content.remaining()) {
            break;
          }
          ByteBuffer block = content.slice();
          block.limit(length);
          if (crc != crcOf(block)) {
            break;
          }
          apply(block, state);
          content.position(content.position() + length);
        }
      }
      for (byte[] block : committedBefore) {
        apply(ByteBuffer.wrap(block), state);
      }
      for (Map.Entry<ByteBuffer, Map<ByteBuffer, ByteBuffer>> object : state.entrySet()) {
        for (Map.Entry<ByteBuffer, ByteBuffer> entry : object.getValue().entrySet()) {
          objectManager.replayPut(object.getKey().duplicate(), entry.getKey().duplicate(), entry.getValue().duplicate());
        }
      }
      File compacted = new File(directory, LOG + ".tmp");
      FileChannel out = FileChannel.open(compacted.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
          StandardOpenOption.WRITE);
      try {
        for (Map.Entry<ByteBuffer, Map<ByteBuffer, ByteBuffer>> object : state.entrySet()) {
          Records records = new Records();
          for (Map.Entry<ByteBuffer, ByteBuffer> entry : object.getValue().entrySet()) {
            records.add(PUT, object.getKey(), entry.getKey(), entry.getValue());
          }
          writeBlock(out, records.toByteArray());
        }
        for (byte[] block : early) {
          writeBlock(out, block);
        }
        out.force(true);
      } finally {
        out.close();
      }
      Files.move(compacted.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      log = FileChannel.open(file.toPath(), StandardOpenOption.WRITE, StandardOpenOption.APPEND);
    } catch (IOException e) {
      throw new RecoveryException("Failed to recover the restart log in " + directory, e);
    } catch (RuntimeException e) {
      throw new RecoveryException("Failed to replay the restart log in " + directory, e);
    }
    early.clear();
    started = true;
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public synchronized void shutdown() throws InterruptedException {
    shutdown = true;
    if (log != null) {
      try {
        log.force(true);
        log.close();
      } catch (IOException e) {
        throw new IllegalStateException("Failed to close the restart log in " + directory, e);
      } finally {
        log = null;
      }
    }
  }

  @Override
  public Transaction<ByteBuffer, ByteBuffer, ByteBuffer> beginTransaction(final boolean synchronous) {
    return new Transaction<ByteBuffer, ByteBuffer, ByteBuffer>() {
      private final Records records = new Records();

      @Override
      public Transaction<ByteBuffer, ByteBuffer, ByteBuffer> put(ByteBuffer id, ByteBuffer key, ByteBuffer value) {
        records.add(PUT, id, key, value);
        return this;
      }

      @Override
      public Transaction<ByteBuffer, ByteBuffer, ByteBuffer> remove(ByteBuffer id, ByteBuffer key) {
        records.add(REMOVE, id, key, null);
        return this;
      }

      @Override
      public Transaction<ByteBuffer, ByteBuffer, ByteBuffer> delete(ByteBuffer id) {
        records.add(DELETE, id, null, null);
        return this;
      }

      @Override
      public void commit() throws TransactionException {
        if (!records.isEmpty()) {
          commitBlock(records.toByteArray(), synchronous);
        }
      }
    };
  }

  private synchronized void commitBlock(byte[] block, boolean synchronous) throws TransactionException {
    if (shutdown) {
      throw new TransactionException("Restart store in " + directory + " is shut down");
    } else if (!started) {
      early.add(block);
      return;
    }
    try {
      writeBlock(log, block);
      if (synchronous) {
        log.force(false);
      }
    } catch (IOException e) {
      throw new TransactionException("Failed to write to the restart log in " + directory, e);
    }
  }

  private static void writeBlock(FileChannel channel, byte[] block) throws IOException {
    ByteBuffer buffer = ByteBuffer.allocate(8 + block.length);
    buffer.putInt(block.length).putInt(crcOf(ByteBuffer.wrap(block))).put(block).flip();
    while (buffer.hasRemaining()) {
      channel.write(buffer);
    }
  }

  private static int crcOf(ByteBuffer block) {
    CRC32 crc = new CRC32();
    crc.update(block.duplicate());
    return (int) crc.getValue();
  }

  private static void apply(ByteBuffer block, Map<ByteBuffer, Map<ByteBuffer, ByteBuffer>> state) {
    while (block.hasRemaining()) {
      byte kind = block.get();
      ByteBuffer id = readPart(block);
      if (kind == DELETE) {
        state.remove(id);
        continue;
      }
      ByteBuffer key = readPart(block);
      if (kind == PUT) {
        Map<ByteBuffer, ByteBuffer> entries = state.get(id);
        if (entries == null) {
          state.put(id, entries = new LinkedHashMap<ByteBuffer, ByteBuffer>());
        }
        entries.remove(key);
        entries.put(key, readPart(block));
      } else if (kind == REMOVE) {
        Map<ByteBuffer, ByteBuffer> entries = state.get(id);
        if (entries != null) {
          entries.remove(key);
        }
      } else {
        throw new IllegalStateException("Unknown log record kind " + kind);
      }
    }
  }

  private static ByteBuffer readPart(ByteBuffer block) {
    int length = block.getInt();
    ByteBuffer part = block.slice();
    part.limit(length);
    block.position(block.position() + length);
    return ByteBuffer.wrap(toArray(part));
  }

  private static byte[] toArray(ByteBuffer buffer) {
    byte[] bytes = new byte[buffer.remaining()];
    buffer.duplicate().get(bytes);
    return bytes;
  }

  /**
   * The records of one transaction, encoded.
   */
  private static final class Records {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    void add(byte kind, ByteBuffer id, ByteBuffer key, ByteBuffer value) {
      try {
        out.writeByte(kind);
        writePart(id);
        if (key != null) {
          writePart(key);
        }
        if (value != null) {
          writePart(value);
        }
      } catch (IOException e) {
        throw new AssertionError(e);
      }
    }

    private void writePart(ByteBuffer part) throws IOException {
      byte[] array = toArray(part);
      out.writeInt(array.length);
      out.write(array);
    }

    boolean isEmpty() {
      return bytes.size() == 0;
    }

    byte[] toByteArray() {
      return bytes.toByteArray();
    }
  }
}
