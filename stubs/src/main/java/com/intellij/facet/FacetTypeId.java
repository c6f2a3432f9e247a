package com.intellij.facet;

/** Stand-in for IntelliJ IDEA's FacetTypeId. */
public class FacetTypeId<F extends Facet> {
  private final String debugName;

  public FacetTypeId(String debugName) {
    this.debugName = debugName;
  }

  @Override
  public String toString() {
    return debugName;
  }
}
