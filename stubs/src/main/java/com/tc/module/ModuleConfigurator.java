/* Stand-in for the clustering host's configurator base: the bundle activator that a module extends to add its instrumentation. */
package com.tc.module;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Started by the host as a bundle activator. On start it takes the host's instrumentation
 * configuration from the bundle context's services and lets the module add its instrumentation.
 */
public abstract class ModuleConfigurator implements BundleActivator {

  private InstrumentationConfig config;

  public void start(final BundleContext context) throws Exception {
    ServiceReference<InstrumentationConfig> ref = context.getServiceReference(InstrumentationConfig.class);
    if (ref == null) {
      throw new IllegalStateException("no " + InstrumentationConfig.class.getName() + " service in the bundle context");
    }
    config = context.getService(ref);
    addInstrumentation(context);
  }

  public void stop(final BundleContext context) throws Exception {
    // nothing to undo: instrumentation applies to classes loaded while the module was started
  }

  /**
   * Registers the module's instrumentation with {@link #getConfig()}.
   */
  protected abstract void addInstrumentation(BundleContext context);

  protected InstrumentationConfig getConfig() {
    return config;
  }

}
