/* Stand-in for the restart store's RestartStoreFactory: opens a restart log in a folder. */
package com.symelia.frs;

import com.symelia.frs.object.ObjectManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * Makes restart stores.
 */
public final class RestartStoreFactory {

  private RestartStoreFactory() {
  }

  /**
   * A store whose log lives in {@code directory}, replayed into {@code objectManager} at startup.
   *
   * @param properties tuning properties; this log has none to tune
   */
  public static RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> createStore(ObjectManager<ByteBuffer, ByteBuffer, ByteBuffer> objectManager,
      File directory, Properties properties) throws IOException, RestartStoreException {
    if (!directory.isDirectory()) {
      throw new RestartStoreException("Not a directory: " + directory.getAbsolutePath());
    }
    if (!directory.canWrite()) {
      throw new IOException("Directory not writable: " + directory.getAbsolutePath());
    }
    return new LogRestartStore(objectManager, directory);
  }
}
