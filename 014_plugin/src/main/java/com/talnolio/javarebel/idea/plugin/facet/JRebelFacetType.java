/*
 * Defines the facet kind that attaches JRebel settings to a module. The platform calls
 * createDefaultConfiguration to get settings for a new facet, then createFacet to wrap the module,
 * name, configuration and any underlying facet. isSuitableModuleType limits which modules can
 * offer it.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetType;
import com.intellij.openapi.module.JavaModuleType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleType;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JRebelFacetType extends FacetType<JRebelFacet, JRebelFacetConfiguration> {

  private JRebelFacetType() {
    super(JRebelFacet.ID, "JRebel", "JRebel");
  }

  @Override
  public JRebelFacetConfiguration createDefaultConfiguration() {
    return new JRebelFacetConfiguration();
  }

  @Override
  public JRebelFacet createFacet(@NotNull Module module, String name, @NotNull JRebelFacetConfiguration configuration, @Nullable Facet underlyingFacet) {
    return new JRebelFacet(this, module, name, configuration, underlyingFacet);
  }

  @Override
  public boolean isSuitableModuleType(ModuleType moduleType) {
    // Accepts Java modules, plus any module type whose id is exactly "PLUGIN_MODULE"; every other
    // type is refused.
    return moduleType instanceof JavaModuleType || "PLUGIN_MODULE".equals(moduleType.getId());
  }

  @Override
  public Icon getIcon() {
    return JRebelIcons.JREBEL_ICON_16x16;
  }
}
