package com.intellij.facet.ui;

/** Stand-in for IntelliJ IDEA's FacetValidatorsManager. */
public interface FacetValidatorsManager {
}
