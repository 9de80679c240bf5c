/* Stand-in for the cluster toolkit's NonStopFeature: access to the per-object timeout registry. */
package org.quarorio.toolkit.feature;

import org.quarorio.toolkit.nonstop.NonStopConfigurationRegistry;

/**
 * Gives the registry of timeouts per clustered object.
 */
public interface NonStopFeature {

  NonStopConfigurationRegistry getNonStopConfigurationRegistry();
}
