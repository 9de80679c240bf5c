/*
 * The key counterpart of the persistent element portability. It builds a persistent serializable
 * delegate and forwards persist and bootstrap to it.
 */
package net.sf.ehcache.store.offheap.portability;

import com.symelia.offheapstore.disk.persistent.PersistentPortability;
import com.symelia.offheapstore.disk.persistent.PersistentSerializablePortability;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * A key portability whose class table is kept with the disk store's index.
 */
public class PersistentEhcacheKeyPortability extends EhcacheKeyPortability implements PersistentPortability<Serializable> {

  public PersistentEhcacheKeyPortability() {
    // Unlike the element version, this delegate is built without a class loader argument.
    super(new PersistentSerializablePortability());
  }

  @Override
  public void flush() {
  }

  @Override
  public void close() {
  }

  /**
   * The cast holds because the constructor always installs a persistent delegate.
   */
  @Override
  public void persist(ObjectOutput output) throws IOException {
    ((PersistentSerializablePortability) getDelegate()).persist(output);
  }

  @Override
  public void bootstrap(ObjectInput input) throws IOException {
    ((PersistentSerializablePortability) getDelegate()).bootstrap(input);
  }
}
