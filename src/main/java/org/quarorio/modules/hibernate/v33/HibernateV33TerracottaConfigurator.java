/*
 * Supplies the Hibernate 3.3 Terracotta configuration by passing instrumentation setup straight to
 * the common Hibernate configurator, adding no Hibernate 3.3 specific steps of its own.
 */
package org.quarorio.modules.hibernate.v33;

import org.osgi.framework.BundleContext;
import org.quarorio.modules.hibernate.common.HibernateCommonTerracottaConfigurator;

/**
 * Terracotta configurator for Hibernate 3.3; applies the common Hibernate instrumentation.
 */
public final class HibernateV33TerracottaConfigurator extends HibernateCommonTerracottaConfigurator {

  @Override
  protected final void addInstrumentation(final BundleContext context) {

    // The bundle context goes to the base unchanged, so the instrumentation set up here is exactly
    // the common one.
    super.addInstrumentation(context);
  }

}
