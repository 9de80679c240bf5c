/*
 * Converts Ehcache Element objects to and from byte buffers for off-heap storage. encode picks one
 * of four kind bytes from two choices: whether the element uses the cache's default lifespan, and
 * whether it carries an id. It then writes a fixed header followed by the key and value objects.
 * decode reads the kind byte and the same header fields, then rebuilds the Element. Elements that
 * use the default lifespan are stored without ttl and tti, and those values come from the cache
 * configuration at decode time.
 */
package net.sf.ehcache.store.offheap.portability;

import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.storage.portability.SerializablePortability;
import com.symelia.offheapstore.util.ByteBufferInputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.ElementIdHelper;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.util.TimeUtil;

/**
 * Records Element data.
 *
 * Serialized Form:<ul>
 *
 * <li>byte kind<ul>
 *   <li>1: cache default lifespan, no id form</li><li>2: own lifespan, no id form</li>
 *   <li>3: cache default lifespan, id form</li><li>4: own lifespan, id form</li></ul></li>
 * <li>[long elementId if required]</li>
 * <li>long version</li>
 * <li>[boolean cacheDefaultLifespan, int ttl, int tti] if required</li>
 * <li>int createTime</li>
 * <li>int lastAccessTime</li>
 * <li>int lastUpdateTime</li>
 * <li>key object</li>
 * <li>value object</li>
 * </ul>
 */
public class EhcacheElementPortability extends AbstractEhcachePortability implements Portability<Element> {

  /**
   * The kind byte is 1 or 3 for default lifespan and 2 or 4 for own lifespan; the higher value of
   * each pair means a long id follows. For example, an element with its own lifespan and an id is
   * written as 4.
   */
  private static final byte COMPACT_ELEMENT = 1;
  private static final byte EXTENDED_ELEMENT = 2;
  private static final byte COMPACT_ELEMENT_WITH_ID = 3;
  private static final byte EXTENDED_ELEMENT_WITH_ID = 4;

  /**
   * Read only by decode, to supply ttl and tti for compact elements.
   */
  private final CacheConfiguration cacheConfiguration;

  public EhcacheElementPortability(CacheConfiguration cacheConfiguration) {
    super(new SerializablePortability());
    this.cacheConfiguration = cacheConfiguration;
  }
  
  public EhcacheElementPortability(SerializablePortability delegate, CacheConfiguration cacheConfiguration) {
    super(delegate);
    this.cacheConfiguration = cacheConfiguration;
  }

  @Override
  public ByteBuffer encode(Element element) {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(bout);

    boolean hasId = ElementIdHelper.hasId(element);
    long id = hasId ? ElementIdHelper.getId(element) : 0;
    if (hasId && id == 0) {
      throw new AssertionError();
    }

    try {
      try {
        if (element.usesCacheDefaultLifespan()) {
          // The compact header is 1 + 8 + 3×4 = 21 bytes before the objects, or 29 with an id.
          dout.writeByte(hasId ? COMPACT_ELEMENT_WITH_ID : COMPACT_ELEMENT);
          if (hasId) {
            dout.writeLong(id);
          }
          dout.writeLong(element.getVersion());
          dout.writeInt(TimeUtil.toSecs(element.getCreationTime()));
          dout.writeInt(TimeUtil.toSecs(element.getLastAccessTime()));
          dout.writeInt(TimeUtil.toSecs(element.getLastUpdateTime()));
        } else {
          dout.writeByte(hasId ? EXTENDED_ELEMENT_WITH_ID : EXTENDED_ELEMENT);
          if (hasId) {
            dout.writeLong(id);
          }
          dout.writeLong(element.getVersion());
          // Always false in this branch. It is still written, and decode reads it back as the flag
          // for the new element. The extended header is 1 + 8 + 1 + 4 + 4 + 12 = 30 bytes, or 38
          // with an id.
          dout.writeBoolean(element.usesCacheDefaultLifespan());
          dout.writeInt(element.getTimeToLive());
          dout.writeInt(element.getTimeToIdle());
          dout.writeInt(TimeUtil.toSecs(element.getCreationTime()));
          dout.writeInt(TimeUtil.toSecs(element.getLastAccessTime()));
          dout.writeInt(TimeUtil.toSecs(element.getLastUpdateTime()));
        }

        writeObjects(dout, element.getKey(), element.getValue());
      } finally {
        // Closing in finally flushes the data stream. Closing the ByteArrayOutputStream has no
        // effect, so toByteArray below still works.
        dout.close();
      }
    } catch (IOException e) {
      throw new CacheException("Failed while encoding element " + element, e);
    }

    return ByteBuffer.wrap(bout.toByteArray());
  }

  @Override
  public Element decode(ByteBuffer buffer) {
    try {
      DataInputStream din = new DataInputStream(new ByteBufferInputStream(buffer));
      byte type = din.readByte();
      // Fields must be read in exactly the order encode wrote them, because the layout has no
      // field markers.
      switch (type) {
        case COMPACT_ELEMENT:
        case COMPACT_ELEMENT_WITH_ID: {
          long id = type == COMPACT_ELEMENT_WITH_ID ? din.readLong() : 0;
          long version = din.readLong();
          long creation = TimeUtil.toMillis(din.readInt());
          long access = TimeUtil.toMillis(din.readInt());
          long update = TimeUtil.toMillis(din.readInt());
          Serializable[] payload = readObjects(din, 2);

          // The 0 argument is not taken from the buffer. ttl and tti come from the current
          // configuration, so changing the cache's lifespan settings changes how existing compact
          // entries decode.
          Element created = new Element(payload[0], payload[1], version, creation, access, 0, true,
              (int) cacheConfiguration.getTimeToLiveSeconds(),
              (int) cacheConfiguration.getTimeToIdleSeconds(),
              update);
          if (type == COMPACT_ELEMENT_WITH_ID) {
            ElementIdHelper.setId(created, id);
          }
          return created;
        }
        case EXTENDED_ELEMENT:
        case EXTENDED_ELEMENT_WITH_ID: {
          long id = type == EXTENDED_ELEMENT_WITH_ID ? din.readLong() : 0;
          long version = din.readLong();
          boolean cacheDefaultLifespan = din.readBoolean();
          int ttl = din.readInt();
          int tti = din.readInt();
          long creation = TimeUtil.toMillis(din.readInt());
          long access = TimeUtil.toMillis(din.readInt());
          long update = TimeUtil.toMillis(din.readInt());
          Serializable[] payload = readObjects(din, 2);

          Element e = new Element(payload[0], payload[1], version, creation, access, 0, cacheDefaultLifespan, ttl, tti, update);
          if (type == EXTENDED_ELEMENT_WITH_ID) {
            ElementIdHelper.setId(e, id);
          }
            return e;
        }
        // Any byte other than 1–4 means the buffer was not written by encode, and it is reported
        // as a CacheException.
        default:
          throw new CacheException("Unknown Element encoding " + type);
      }
    } catch (ClassNotFoundException e) {
      throw new CacheException("Failed while decoding element " + buffer, e);
    } catch (IOException e) {
      throw new CacheException("Failed while decoding element " + buffer, e);
    }
  }

  @Override
  public boolean equals(Object object, ByteBuffer buffer) {
    // Decodes the whole buffer, key and value objects included, on every comparison. A null object
    // throws NullPointerException.
    return object.equals(decode(buffer));
  }
}
