package net.sf.ehcache.store.restartability;

import com.symelia.frs.object.RegisterableObjectManager;

import java.nio.ByteBuffer;

/**
 * The object manager of the cache store: the cache stripes, transaction ids, soft locks and
 * write-behind queues register here by their identifiers, and the log is replayed into them.
 */
public class EhcacheObjectManager extends RegisterableObjectManager<ByteBuffer, ByteBuffer, ByteBuffer> {
}
