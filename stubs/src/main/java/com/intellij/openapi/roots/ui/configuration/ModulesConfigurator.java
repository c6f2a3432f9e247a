package com.intellij.openapi.roots.ui.configuration;

import com.intellij.facet.Facet;

/** Stand-in for IntelliJ IDEA's ModulesConfigurator: the stand-in has no Project Structure dialog to show. */
public class ModulesConfigurator {
  public static boolean showFacetSettingsDialog(Facet facet, String tabNameToSelect) {
    return false;
  }
}
