package com.ibm.ws.cdi.impl.weld;

/** Stands in for Liberty's bean deployment archive type in the Weld 2 WebSphere plug-in's test. */
public interface WebSphereBeanDeploymentArchive {
  enum Type {
    WEB_MODULE, JAR_MODULE
  }
}
