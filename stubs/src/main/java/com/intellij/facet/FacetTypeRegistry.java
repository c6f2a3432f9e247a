package com.intellij.facet;

import com.intellij.ide.plugins.PluginManager;

import java.util.List;

/** Stand-in for IntelliJ IDEA's FacetTypeRegistry: the facet types of the plug-ins' facetType extensions. */
public class FacetTypeRegistry {
  private static FacetTypeRegistry instance;
  private final List<FacetType> types = PluginManager.createExtensions("facetType", FacetType.class);

  public static synchronized FacetTypeRegistry getInstance() {
    if (instance == null) instance = new FacetTypeRegistry();
    return instance;
  }

  @SuppressWarnings("unchecked")
  public <F extends Facet, C extends FacetConfiguration> FacetType<F, C> findFacetType(FacetTypeId<F> typeId) {
    for (FacetType type : types) if (type.getId() == typeId) return type;
    return null;
  }

  public FacetType findFacetType(String stringId) {
    for (FacetType type : types) if (type.getStringId().equals(stringId)) return type;
    return null;
  }
}
