/*
 * Serves as the application-wide holder of the plugin's settings and the JRebel settings page,
 * with three child pages. getState and loadState pass the JRebelSettings object to the platform,
 * which persists it. The editor UI is built lazily by getEditor and dropped in disposeUIResources.
 * apply validates the editor, copies its values into settings, saves, and then starts or stops the
 * notification components. getRebelPath picks the embedded or user path and feeds the plugin
 * list's disk scan.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.talnolio.javarebel.idea.plugin.EmbeddedJRebelPath;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;
import com.talnolio.javarebel.idea.plugin.notifications.LicenseNotificationComponent;
import com.talnolio.javarebel.idea.plugin.notifications.StatsNotificationComponent;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
    name = "JavaRebelPlugin",
    storages = {
      @Storage(id = "javarebel", file = "$APP_CONFIG$/javarebel.xml")
    }
)
public class JRebelSettingsComponent implements ApplicationComponent, Configurable, PersistentStateComponent<JRebelSettings>, Configurable.Composite {

  private Configurable[] configurables;

  private JRebelSettings settings = new JRebelSettings();

  private JRebelSettingsEditor editor;

  // The child pages are built once and reused on later calls.
  public Configurable[] getConfigurables() {
    if (configurables == null) {
      configurables = new Configurable[] {
        new ActivationConfigurable(),
        new AdvancedConfigurable(),
        new PluginsConfigurable()};
    }
    return configurables;
  }

  public static JRebelSettingsComponent getInstance() {
    return (JRebelSettingsComponent)ApplicationManager.getApplication().getComponent(JRebelSettingsComponent.class);
  }

  public void refresh() {
    try {
      // The editor is null before the page is created or after disposeUIResources, and in that
      // case there is nothing to refresh.
      editor.refreshUI();
    } catch (NullPointerException e) {
      // editor is null while the settings UI is not created
    }
  }

  public String getRebelPath() {
    if (settings.getEmbedded()) {
      return EmbeddedJRebelPath.getRebelPath();
    } else {
      // The user's own path, which is null if it was never set.
      return settings.getJavaRebelPath();
    }
  }

  @NotNull
  public String getComponentName() {
    return "JRebelSettingsComponent";
  }

  public void initComponent() {}
  public void disposeComponent() {}

  @Nls
  public String getDisplayName() {
    return "JRebel";
  }

  @Nullable
  public Icon getIcon() {
    return JRebelIcons.JREBEL_ICON_16x16;
  }

  @Nullable
  @NonNls
  public String getHelpTopic() {
    return null;
  }

  public JComponent createComponent() {
    return getEditor().getRootComponent();
  }

  public boolean isModified() {
    return getEditor().isModified(settings);
  }

  public void apply() throws ConfigurationException {
    // Validation comes first, so if it throws, the stored settings are left unchanged.
    getEditor().checkConfig();
    getEditor().exportTo(settings);
    getEditor().save();

    // Both notification components read the settings just exported, so they must run after
    // exportTo.
    StatsNotificationComponent.getInstance().startOrStopNotifications(settings);
    LicenseNotificationComponent.getInstance().startOrStopNotifications(settings);
  }

  public void reset() {
    // Overwrites the editor with the stored settings and discards edits that were not applied.
    getEditor().importFrom(settings);
  }

  private JRebelSettingsEditor getEditor() {
    if (editor == null) {
      editor = new JRebelSettingsEditor();
    }
    return editor;
  }

  public void disposeUIResources() {
    // Makes the next getEditor build a fresh editor and turns refresh into a no-op until then.
    editor = null;
  }

  @Override
  public JRebelSettings getState() {
    return settings;
  }

  @Override
  public void loadState(final JRebelSettings state) {
    // Replaces the object instead of copying into it, so later exports from the editor write into
    // the loaded state.
    settings = state;
  }
}
