/*
 * Represents the rebel.xml descriptor of a module. getInstance keeps one shared instance per
 * Module object, and generate writes the classpath descriptor to the file that XMLEntity resolves
 * for that module.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.module.Module;

import java.util.IdentityHashMap;

import org.jetbrains.annotations.NotNull;

public class RebelXML extends XMLEntity {
  /**
   * The map compares keys by identity, so only the same Module object finds its instance again.
   */
  private static IdentityHashMap<Module, RebelXML> map = new IdentityHashMap<Module, RebelXML>();
  private Module module;
  public static synchronized RebelXML getInstance(Module module) {
    RebelXML instance = map.get(module);
    if (instance == null) {
      instance = new RebelXML(module);
      map.put(module, instance);
    }
    return instance;
  }

  private RebelXML(@NotNull Module module) {
    super(module, "rebel.xml");
    this.module = module;
  }

  public void generate() {
    RebelXmlUtils.generate(this, module, getFile());
  }
}
