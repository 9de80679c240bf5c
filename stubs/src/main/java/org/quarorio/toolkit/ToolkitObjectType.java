/* Stand-in for the cluster toolkit's ToolkitObjectType: the kinds of clustered objects. */
package org.quarorio.toolkit;

/**
 * Kinds of clustered objects, used where configuration is registered per object.
 */
public enum ToolkitObjectType {
  CACHE, MAP
}
