package com.intellij.facet;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleType;

import javax.swing.Icon;

/** Stand-in for IntelliJ IDEA's FacetType: registered by plugin.xml (facetType extension). */
public abstract class FacetType<F extends Facet, C extends FacetConfiguration> {
  private final FacetTypeId<F> id;
  private final String stringId;
  private final String presentableName;

  public FacetType(FacetTypeId<F> id, String stringId, String presentableName) {
    this.id = id;
    this.stringId = stringId;
    this.presentableName = presentableName;
  }

  public final FacetTypeId<F> getId() {
    return id;
  }

  public final String getStringId() {
    return stringId;
  }

  public String getPresentableName() {
    return presentableName;
  }

  public abstract C createDefaultConfiguration();

  public abstract F createFacet(Module module, String name, C configuration, Facet underlyingFacet);

  public abstract boolean isSuitableModuleType(ModuleType moduleType);

  public Icon getIcon() {
    return null;
  }
}
