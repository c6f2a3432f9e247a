package com.intellij.javaee.web.facet;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetConfiguration;
import com.intellij.facet.FacetManager;
import com.intellij.javaee.web.WebRoot;
import com.intellij.openapi.module.Module;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for IntelliJ IDEA Ultimate's WebFacet: a module's web roots. */
public class WebFacet extends Facet<FacetConfiguration> {
  private final List<WebRoot> webRoots;

  public WebFacet(Module module, String name, List<WebRoot> webRoots) {
    super(null, module, name, null, null);
    this.webRoots = webRoots;
  }

  public static Collection<WebFacet> getInstances(Module module) {
    List<WebFacet> result = new ArrayList<WebFacet>();
    for (Facet facet : FacetManager.getInstance(module).getAllFacets()) if (facet instanceof WebFacet) result.add((WebFacet) facet);
    return result;
  }

  public List<WebRoot> getWebRoots(boolean sort) {
    return new ArrayList<WebRoot>(webRoots);
  }
}
