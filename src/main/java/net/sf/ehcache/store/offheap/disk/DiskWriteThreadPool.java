package net.sf.ehcache.store.offheap.disk;

import com.symelia.offheapstore.util.Factory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The disk write threads of one cache: a fixed number of single-thread executors, handed out in
 * turn to the storage engines, so each engine's writes keep their order.
 */
public class DiskWriteThreadPool implements Factory<ExecutorService> {

  private final ThreadPoolExecutor[] workers;
  private final AtomicInteger next = new AtomicInteger();

  public DiskWriteThreadPool(String cacheName, int threads) {
    // At least one thread is created, even when threads is zero or negative.
    workers = new ThreadPoolExecutor[Math.max(1, threads)];
    for (int i = 0; i < workers.length; i++) {
      String name = cacheName + " disk write thread " + i;
      // With one thread each executor runs its tasks in submission order. The unbounded queue
      // means a submission is never blocked or rejected while running, so backlog is only visible
      // through getTotalQueueSize.
      workers[i] = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
        Thread t = new Thread(r, name);
        // Daemon threads do not keep the JVM alive while writes are still queued.
        t.setDaemon(true);
        return t;
      });
    }
  }

  @Override
  public ExecutorService newInstance() {
    // Round robin over the executors. floorMod keeps the index non-negative after the counter
    // wraps past Integer.MAX_VALUE.
    return workers[Math.floorMod(next.getAndIncrement(), workers.length)];
  }

  /**
   * Writes queued and not yet started, over all threads.
   */
  public long getTotalQueueSize() {
    long size = 0;
    for (ThreadPoolExecutor w : workers) {
      // Each queue is read separately, so the total is a snapshot, not one consistent count.
      size += w.getQueue().size();
    }
    return size;
  }

  /**
   * Stops the threads once their queued writes are done.
   */
  public void shutdown() {
    for (ThreadPoolExecutor w : workers) {
      w.shutdown();
    }
  }
}
