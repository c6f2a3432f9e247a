package com.intellij.facet.ui;

import com.intellij.openapi.options.ConfigurationException;

import javax.swing.JComponent;

/** Stand-in for IntelliJ IDEA's FacetEditorTab: a page of a facet's settings. */
public abstract class FacetEditorTab {
  public abstract String getDisplayName();

  public abstract JComponent createComponent();

  public abstract boolean isModified();

  public abstract void apply() throws ConfigurationException;

  public abstract void reset();

  public abstract void disposeUIResources();
}
