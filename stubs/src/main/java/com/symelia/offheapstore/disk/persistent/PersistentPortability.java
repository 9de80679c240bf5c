/* Stand-in for the off-heap store library's PersistentPortability: a portability with persistent state. */
package com.symelia.offheapstore.disk.persistent;

import com.symelia.offheapstore.storage.portability.Portability;

/**
 * A portability whose own state (such as a class table) is kept with the persistent data.
 */
public interface PersistentPortability<T> extends Portability<T>, Persistent {
}
