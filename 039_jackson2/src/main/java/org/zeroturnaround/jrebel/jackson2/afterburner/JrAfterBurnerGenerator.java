package org.zeroturnaround.jrebel.jackson2.afterburner;

/**
 * An AfterBurner generator (before 2.6) told whether the bean class changed since its class was generated.
 */
public interface JrAfterBurnerGenerator {

  void setBaseClassChanged(boolean changed);

  boolean hasBaseClassChanged();
}
