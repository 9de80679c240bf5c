/* Stand-in for the cluster toolkit's SearchFeature: whether the cluster offers search. */
package org.quarorio.toolkit.feature;

/**
 * Tells whether search over clustered caches is available.
 */
public interface SearchFeature {

  boolean isEnabled();
}
