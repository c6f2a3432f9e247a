package com.sun.jersey.server.impl.application;

import com.sun.jersey.api.core.ResourceConfig;

/**
 * Jersey's WebApplicationImpl as JerseyReloader sees it (JerseyPlugin adds it): the application's own resource config.
 */
public interface JrWebApplication {

  ResourceConfig getResourceConfig();
}
