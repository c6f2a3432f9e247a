package org.zeroturnaround.javarebel.jaxrs;

/**
 * A JAX-RS root application whose resources the container found itself; it tells when they changed.
 */
public interface JrRootApplication {

  boolean jrHasResourceChanges();
}
