package com.talnolio.javarebel.idea.plugin;

import com.intellij.ide.util.PropertiesComponent;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.util.Collections;
import java.util.List;

/**
 * IntelliJ IDEA as the client's IDE instance: its settings (the remoting client's server list among them) are kept in
 * the IDE's {@link PropertiesComponent}.
 */
public class IntellijInstall extends IdeInstance {

  public IntellijInstall() {
    super(new IdeStorage() {
      public String getString(String key) {
        return PropertiesComponent.getInstance().getValue(key);
      }

      public void setString(String key, String value) {
        PropertiesComponent.getInstance().setValue(key, value);
      }
    });
  }

  /**
   * None: the plug-in's modules have no client-side module ({@code RemotingComponent.getIdeModule()}).
   */
  public List<IdeModule> getModules() {
    return Collections.emptyList();
  }
}
