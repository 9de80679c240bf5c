/* Stand-in for the off-heap store library's Factory: makes a new instance per call. */
package com.symelia.offheapstore.util;

/**
 * Makes a fresh instance on each call.
 */
public interface Factory<T> {

  T newInstance();
}
