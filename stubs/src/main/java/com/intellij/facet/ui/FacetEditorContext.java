package com.intellij.facet.ui;

import com.intellij.openapi.module.Module;

/** Stand-in for IntelliJ IDEA's FacetEditorContext. */
public interface FacetEditorContext {
  Module getModule();
}
