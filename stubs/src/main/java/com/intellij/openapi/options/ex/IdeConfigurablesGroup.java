package com.intellij.openapi.options.ex;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableGroup;

/** Stand-in for IntelliJ IDEA's IdeConfigurablesGroup: the application components that are Settings pages. */
public class IdeConfigurablesGroup implements ConfigurableGroup {
  public Configurable[] getConfigurables() {
    return ApplicationManager.getApplication().getComponents(Configurable.class);
  }
}
