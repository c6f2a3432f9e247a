package com.intellij.facet;

import com.intellij.openapi.module.Module;

/** Stand-in for IntelliJ IDEA's Facet: a named, configured aspect of a module. */
public class Facet<C extends FacetConfiguration> {
  private final FacetType facetType;
  private final Module module;
  private final String name;
  private final C configuration;

  public Facet(FacetType facetType, Module module, String name, C configuration, Facet underlyingFacet) {
    this.facetType = facetType;
    this.module = module;
    this.name = name;
    this.configuration = configuration;
  }

  public FacetType getType() {
    return facetType;
  }

  public Module getModule() {
    return module;
  }

  public String getName() {
    return name;
  }

  public C getConfiguration() {
    return configuration;
  }
}
