package com.intellij.openapi.options;

import javax.swing.Icon;
import javax.swing.JComponent;

/** Stand-in for IntelliJ IDEA's Configurable: a page of the Settings dialog. */
public interface Configurable {
  String getDisplayName();

  Icon getIcon();

  String getHelpTopic();

  JComponent createComponent();

  boolean isModified();

  void apply() throws ConfigurationException;

  void reset();

  void disposeUIResources();

  /** A page with sub-pages. */
  interface Composite {
    Configurable[] getConfigurables();
  }
}
