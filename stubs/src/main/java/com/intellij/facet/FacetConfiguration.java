package com.intellij.facet;

import com.intellij.facet.ui.FacetEditorContext;
import com.intellij.facet.ui.FacetEditorTab;
import com.intellij.facet.ui.FacetValidatorsManager;
import com.intellij.openapi.util.JDOMExternalizable;

/** Stand-in for IntelliJ IDEA's FacetConfiguration: kept in the module's .iml file. */
public interface FacetConfiguration extends JDOMExternalizable {
  FacetEditorTab[] createEditorTabs(FacetEditorContext editorContext, FacetValidatorsManager validatorsManager);
}
