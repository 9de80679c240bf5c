package org.quarorio.modules.ehcache.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.ElementData;

/**
 * Turns elements into what a clustered cache stores and back: a portable string key and the
 * element's data. A string key keeps its text behind a marker; any other key is serialized.
 */
public class ValueModeHandler {

  private static final char STRING_KEY     = 'S';
  private static final char SERIALIZED_KEY = 'O';

  public String createPortableKey(Object key) {
    // The marker keeps a string key from clashing with a serialized one: "abc" becomes "Sabc",
    // while a serialized key always starts with 'O'.
    if (key instanceof String) { return STRING_KEY + (String) key; }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(key);
    } catch (IOException e) {
      throw new CacheException("Key " + key + " can't be serialized", e);
    }
    // A key that is not Serializable fails in writeObject and comes out as a CacheException.
    return SERIALIZED_KEY + Base64.getEncoder().encodeToString(bytes.toByteArray());
  }

  public Object getRealKeyObject(String portableKey) {
    // Expects a string made by createPortableKey; the first character picks the decoding, and an
    // empty string throws.
    if (portableKey.charAt(0) == STRING_KEY) { return portableKey.substring(1); }
    byte[] bytes = Base64.getDecoder().decode(portableKey.substring(1));
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
      return in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new CacheException("Key " + portableKey + " can't be read", e);
    }
  }

  public ElementData createElementData(Element element) {
    return new ElementData(element);
  }

  /**
   * The element for the key, or null without data.
   */
  public Element createElement(Object key, ElementData data) {
    return data == null ? null : data.createElement(key);
  }
}
