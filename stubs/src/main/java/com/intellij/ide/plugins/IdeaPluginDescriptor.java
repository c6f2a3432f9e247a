package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/** Stand-in for IntelliJ IDEA's IdeaPluginDescriptor: what a plug-in's META-INF/plugin.xml registers. */
public class IdeaPluginDescriptor {
  private final File path;
  private final Element root;
  private final Map<String, Element> actions = new LinkedHashMap<String, Element>();

  @SuppressWarnings("unchecked")
  public IdeaPluginDescriptor(File path, Element root) {
    this.path = path;
    this.root = root;
    if (root.getChild("actions") != null) {
      for (Element action : (List<Element>) root.getChild("actions").getChildren("action")) actions.put(action.getAttributeValue("id"), action);
    }
  }

  public PluginId getPluginId() {
    return PluginId.getId(root.getChildTextTrim("id"));
  }

  public String getName() {
    return root.getChildTextTrim("name");
  }

  public String getVersion() {
    return root.getChildTextTrim("version");
  }

  public String getResourceBundleBaseName() {
    return root.getChildTextTrim("resource-bundle");
  }

  /** The plug-in's directory (that of lib/NAME.jar), or the class folder that holds META-INF/plugin.xml. */
  public File getPath() {
    return path;
  }

  public List<String> getApplicationComponents() {
    return components("application-components");
  }

  public List<String> getProjectComponents() {
    return components("project-components");
  }

  public List<String> getModuleComponents() {
    return components("module-components");
  }

  @SuppressWarnings("unchecked")
  private List<String> components(String group) {
    List<String> result = new ArrayList<String>();
    if (root.getChild(group) == null) return result;
    for (Element c : (List<Element>) root.getChild(group).getChildren("component")) result.add(c.getChildTextTrim("implementation-class"));
    return result;
  }

  /** The action element of the given id, or null. */
  public Element getAction(String id) {
    return actions.get(id);
  }

  /** The implementation classes of the extensions with the given name. */
  @SuppressWarnings("unchecked")
  public List<String> getExtensions(String name) {
    List<String> result = new ArrayList<String>();
    for (Element extensions : (List<Element>) root.getChildren("extensions")) {
      for (Element e : (List<Element>) extensions.getChildren(name)) {
        result.add(e.getAttributeValue(e.getAttribute("implementation") != null ? "implementation" : "instance"));
      }
    }
    return result;
  }
}
