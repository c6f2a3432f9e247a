package org.glassfish.jersey.server;

import org.glassfish.hk2.api.ServiceLocator;

/**
 * An hk2 service told before and after its Jersey 2 container is reloaded (see {@link Jersey2Util}).
 */
public interface JrJerseyContainerReloadListener {

  void onContainerReloading(ServiceLocator serviceLocator);

  void onContainerReloaded(ServiceLocator serviceLocator);
}
