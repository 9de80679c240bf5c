/* Stand-in for the off-heap store library's PageSource: a bounded supplier of pages. */
package com.symelia.offheapstore.paging;

/**
 * Hands out pages and takes them back.
 */
public interface PageSource {

  /**
   * Returns a page of {@code size} bytes, or null when the source cannot give one. {@code thief}
   * and {@code victim} say whether the caller may take space from others, and may give its own up.
   */
  Page allocate(int size, boolean thief, boolean victim);

  void free(Page page);
}
