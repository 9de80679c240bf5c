package com.symelia.search;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the index.
 */
public final class Util {

  private Util() {
  }

  /**
   * Deletes everything inside the directory, keeping the directory itself.
   */
  public static void cleanDirectory(File dir) throws IOException {
    File[] files = dir.listFiles();
    // listFiles gives null when dir is not a directory or can not be read.
    if (files == null) {
      throw new IOException("Not a readable directory: " + dir.getAbsolutePath());
    }
    for (File f : files) {
      // File.delete fails on a non-empty directory, so it is emptied first.
      if (f.isDirectory()) {
        cleanDirectory(f);
      }
      // Stops at the first failure; entries not yet reached stay in place.
      if (!f.delete()) {
        throw new IOException("Could not delete " + f.getAbsolutePath());
      }
    }
  }
}
