/* Stand-in for the cluster toolkit's ToolkitFeatureType: typed keys for Toolkit.getFeature. */
package org.quarorio.toolkit;

import org.quarorio.toolkit.feature.NonStopFeature;
import org.quarorio.toolkit.feature.SearchFeature;

/**
 * Typed key of an optional toolkit feature; the type parameter is the feature's interface.
 */
public final class ToolkitFeatureType<T> {

  public static final ToolkitFeatureType<SearchFeature>  SEARCH  = new ToolkitFeatureType<SearchFeature>(SearchFeature.class);
  public static final ToolkitFeatureType<NonStopFeature> NONSTOP = new ToolkitFeatureType<NonStopFeature>(NonStopFeature.class);

  private final Class<T> featureClass;

  private ToolkitFeatureType(Class<T> featureClass) {
    this.featureClass = featureClass;
  }

  public Class<T> getFeatureClass() {
    return featureClass;
  }
}
