package org.quarorio.license.util;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtils {

  private IOUtils() {
    //
  }

  /**
   * Closes the stream if there is one, ignoring any failure to close.
   */
  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) { return; }
    try {
      // A failed close is dropped, so it cannot replace an exception already leaving a finally
      // block.
      closeable.close();
    } catch (IOException e) {
      // ignore
    }
  }
}
