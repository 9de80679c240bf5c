/* Stand-in for the off-heap store library's Persistent: state that can be written out and read back. */
package com.symelia.offheapstore.disk.persistent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Something whose state outlives the process: written by {@link #persist}, read back in the same
 * order by {@link #bootstrap}.
 */
public interface Persistent {

  void flush() throws IOException;

  void close() throws IOException;

  void persist(ObjectOutput output) throws IOException;

  void bootstrap(ObjectInput input) throws IOException;
}
