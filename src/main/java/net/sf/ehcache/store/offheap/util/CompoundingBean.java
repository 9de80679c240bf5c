/*
 * Presents several MBeans as one DynamicMBean, with each member filed under a string key. Callers
 * address a member's attribute or operation as "key:name"; getPrefix picks the member and getName
 * picks the name inside it before the call is forwarded. Objects that are not already
 * DynamicMBeans are wrapped in StandardMBean when the bean is built. getMBeanInfo publishes every
 * member's metadata under the same "key:" prefix, so the names a JMX client sees are the names the
 * forwarding methods accept.
 */
package net.sf.ehcache.store.offheap.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.ReflectionException;
import javax.management.StandardMBean;

public class CompoundingBean implements DynamicMBean {

  /**
   * Member beans by key. This map is filled only in the constructor and never changed afterward,
   * so the set of valid prefixes is fixed for the bean's lifetime.
   */
  private final Map<String, DynamicMBean> beans = new HashMap<String, DynamicMBean>();
  
  public CompoundingBean(Map<String, Object> beans) throws NotCompliantMBeanException {
    for (Map.Entry<String, Object> e : beans.entrySet()) {
      if (e.getValue() instanceof DynamicMBean) {
        this.beans.put(e.getKey(), (DynamicMBean) e.getValue());
      } else {
        // A plain object must follow the standard MBean interface convention, or StandardMBean
        // throws NotCompliantMBeanException and construction fails. A null interface argument
        // makes StandardMBean derive that interface from the object's class.
        this.beans.put(e.getKey(), new StandardMBean(e.getValue(), null));
      }
    }
  }
  
  @Override
  public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
    // getPrefix throws if the key is unknown, so the map lookup cannot return null here. For
    // example, "store:Size" reads attribute "Size" from the bean under "store".
    return beans.get(getPrefix(attribute)).getAttribute(getName(attribute));
  }

  @Override
  public void setAttribute(Attribute attribute)
          throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
    // The member sees only the unprefixed name, so a new Attribute is built that carries the
    // original value.
    beans.get(getPrefix(attribute.getName()))
            .setAttribute(new Attribute(getName(attribute.getName()), attribute.getValue()));
  }

  @Override
  public AttributeList getAttributes(String[] attributes) {
    AttributeList results = new AttributeList(attributes.length);
    for (String a : attributes) {
      try {
        // A bad prefix, a missing attribute or a member failure drops that one entry. The list may
        // therefore be shorter than the request, and results are keyed by the full compound name
        // the caller passed.
        results.add(new Attribute(a, beans.get(getPrefix(a)).getAttribute(getName(a))));
      } catch (JMException ex) {
        //skip
      }
    }
    return results;
  }

  @Override
  public AttributeList setAttributes(AttributeList attributes) {
    AttributeList results = new AttributeList(attributes.size());
    for (Object o : attributes) {
      Attribute a = (Attribute) o;
      try {
        beans.get(getPrefix(a.getName())).setAttribute(new Attribute(getName(a.getName()), a.getValue()));
        // Only attributes whose set succeeded are echoed back, with their original compound names.
        // This lets the caller compare the result with its request to see which ones failed.
        results.add(a);
      } catch (JMException ex) {
        //skip
      }
    }
    return results;
  }

  @Override
  public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
    try {
      return beans.get(getPrefix(actionName)).invoke(getName(actionName), params, signature);
    } catch (AttributeNotFoundException e) {
      // An unknown prefix is reported as a ReflectionException because invoke cannot throw
      // AttributeNotFoundException.
      throw new ReflectionException(e);
    }
  }

  private String getPrefix(String name) throws AttributeNotFoundException {
    // The limit of 2 splits on the first colon only, so "a:b:c" addresses attribute "b:c" of bean
    // "a". A name with no colon, or whose key names no registered bean, is rejected.
    String[] elements = name.split(":", 2);
    if (elements.length != 2) {
      throw new AttributeNotFoundException("Invalid compound attribute name");
    }
    if (!beans.containsKey(elements[0])) {
      throw new AttributeNotFoundException("No bean registered under " + elements[0]);
    }
    return elements[0];
  }

  private String getName(String name) throws AttributeNotFoundException {
    // The name is split on the first colon only, as in getPrefix, so everything after that colon
    // is passed through as the inner name.
    String[] elements = name.split(":", 2);
    if (elements.length != 2) {
      throw new AttributeNotFoundException("Invalid compound attribute name");
    }
    return elements[1];
  }
  
  @Override
  public MBeanInfo getMBeanInfo() {
    List<MBeanAttributeInfo> attributes = new ArrayList<MBeanAttributeInfo>();
    List<MBeanConstructorInfo> constructors = new ArrayList<MBeanConstructorInfo>();
    List<MBeanOperationInfo> operations = new ArrayList<MBeanOperationInfo>();
    List<MBeanNotificationInfo> notifications = new ArrayList<MBeanNotificationInfo>();
    StringBuilder compoundName = new StringBuilder();
    
    for (Map.Entry<String, DynamicMBean> e : beans.entrySet()) {
      // Every kind of metadata is renamed with this prefix, so a name read from the returned
      // MBeanInfo routes straight back to the same member.
      String prefix = e.getKey() + ":";
      MBeanInfo info = e.getValue().getMBeanInfo();
      // Each member adds ":" plus its class name. With members of classes A and B, the description
      // is "Compound Bean Of :A:B", in HashMap iteration order.
      compoundName.append(':').append(info.getClassName());
      
      for (MBeanAttributeInfo a : info.getAttributes()) {        
        attributes.add(new MBeanAttributeInfo(
                prefix + a.getName(), a.getType(), a.getDescription(), a.isReadable(), a.isWritable(), a.isIs()));
      }
      for (MBeanConstructorInfo c : info.getConstructors()) {
        constructors.add(new MBeanConstructorInfo(prefix + c.getName(), c.getDescription(), c.getSignature()));
      }
      for (MBeanOperationInfo o : info.getOperations()) {
        operations.add(new MBeanOperationInfo(prefix + o.getName(), 
                o.getDescription(), o.getSignature(), o.getReturnType(), o.getImpact()));
      }
      for (MBeanNotificationInfo n : info.getNotifications()) {
        notifications.add(new MBeanNotificationInfo(n.getNotifTypes(), prefix + n.getName(), n.getDescription()));
      }
    }
    
    // The compound bean reports its own class name and no notification emitter of its own. The
    // notification entries listed here are only the members' entries, renamed with the key prefix.
    return new MBeanInfo(CompoundingBean.class.getName(), "Compound Bean Of " + compoundName,
            attributes.toArray(new MBeanAttributeInfo[0]),
            constructors.toArray(new MBeanConstructorInfo[0]),
            operations.toArray(new MBeanOperationInfo[0]),
            notifications.toArray(new MBeanNotificationInfo[0]));
  }
}
