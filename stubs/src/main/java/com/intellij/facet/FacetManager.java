package com.intellij.facet;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VfsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/** Stand-in for IntelliJ IDEA's FacetManager: a module's facets, read from and saved to its .iml file. */
public class FacetManager {
  private final Module module;
  private final List<Facet> facets = new ArrayList<Facet>();

  @SuppressWarnings("unchecked")
  public FacetManager(Module module) {
    this.module = module;
    File iml = VfsUtil.virtualToIoFile(module.getModuleFile());
    if (!iml.isFile()) return;
    try {
      for (Element component : (List<Element>) new SAXBuilder().build(iml).getRootElement().getChildren("component")) {
        if (!"FacetManager".equals(component.getAttributeValue("name"))) continue;
        for (Element e : (List<Element>) component.getChildren("facet")) {
          FacetType type = FacetTypeRegistry.getInstance().findFacetType(e.getAttributeValue("type"));
          if (type == null) continue;
          FacetConfiguration configuration = type.createDefaultConfiguration();
          if (e.getChild("configuration") != null) configuration.readExternal(e.getChild("configuration"));
          facets.add(type.createFacet(module, e.getAttributeValue("name"), configuration, null));
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read " + iml, e);
    }
  }

  public static FacetManager getInstance(Module module) {
    return module.getService(FacetManager.class);
  }

  public synchronized Facet[] getAllFacets() {
    return facets.toArray(new Facet[0]);
  }

  @SuppressWarnings("unchecked")
  public synchronized <F extends Facet> F getFacetByType(FacetTypeId<F> typeId) {
    for (Facet facet : facets) if (facet.getType() != null && facet.getType().getId() == typeId) return (F) facet;
    return null;
  }

  public synchronized <F extends Facet, C extends FacetConfiguration> F addFacet(FacetType<F, C> type, String name, Facet underlying) {
    F facet = type.createFacet(module, name, type.createDefaultConfiguration(), underlying);
    facets.add(facet);
    return facet;
  }

  /** Host side: adds a facet made elsewhere (a web facet of the stand-in). */
  public synchronized void addFacet(Facet facet) {
    facets.add(facet);
  }

  /** Host side: writes the facets to the module's .iml file (its other components stay). */
  @SuppressWarnings("unchecked")
  public synchronized void save() {
    File iml = VfsUtil.virtualToIoFile(module.getModuleFile());
    if (facets.isEmpty() && !iml.isFile()) return;
    Element component = new Element("component").setAttribute("name", "FacetManager");
    try {
      for (Facet facet : facets) {
        if (facet.getType() == null) continue;
        Element configuration = new Element("configuration");
        facet.getConfiguration().writeExternal(configuration);
        component.addContent(new Element("facet").setAttribute("type", facet.getType().getStringId())
            .setAttribute("name", facet.getName()).addContent(configuration));
      }
      Document document = iml.isFile() ? new SAXBuilder().build(iml)
          : new Document(new Element("module").setAttribute("type", "JAVA_MODULE").setAttribute("version", "4"));
      for (Element old : (List<Element>) new ArrayList<Element>(document.getRootElement().getChildren("component"))) {
        if ("FacetManager".equals(old.getAttributeValue("name"))) document.getRootElement().removeContent(old);
      }
      document.getRootElement().addContent(component);
      try (OutputStream out = new FileOutputStream(iml)) {
        new XMLOutputter(Format.getPrettyFormat()).output(document, out);
      }
    } catch (Exception e) {
      throw new IllegalStateException("Cannot write " + iml, e);
    }
  }
}
