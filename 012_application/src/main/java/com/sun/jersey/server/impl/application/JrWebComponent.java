package com.sun.jersey.server.impl.application;

import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.WebApplication;

/**
 * Jersey's WebComponent as JerseyReloader sees it (JerseyPlugin adds it).
 */
public interface JrWebComponent {

  WebApplication getApplication();

  ResourceConfig getResourceConfig();
}
