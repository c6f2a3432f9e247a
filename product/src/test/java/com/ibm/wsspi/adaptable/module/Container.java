package com.ibm.wsspi.adaptable.module;

import java.net.URL;
import java.util.Collection;

/** Stands in for Liberty's module container in the Weld 2 WebSphere plug-in's test. */
public interface Container {
  Collection<URL> getURLs();
}
