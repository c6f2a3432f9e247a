package com.intellij.openapi.actionSystem;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

import org.jdom.Element;

/** Stand-in for IntelliJ IDEA's ActionManager: the actions of the plug-ins' plugin.xml, by id. */
public class ActionManager {
  private static final ActionManager INSTANCE = new ActionManager();
  private final Map<String, AnAction> actions = new HashMap<String, AnAction>();

  public static ActionManager getInstance() {
    return INSTANCE;
  }

  public synchronized AnAction getAction(String id) {
    AnAction action = actions.get(id);
    if (action != null) return action;
    for (IdeaPluginDescriptor d : PluginManager.getPlugins()) {
      Element e = d.getAction(id);
      if (e == null) continue;
      action = PluginManager.createInstance(e.getAttributeValue("class"), AnAction.class);
      if (action == null) continue;
      action.getTemplatePresentation().setText(text(d, e, "text"));
      action.getTemplatePresentation().setDescription(text(d, e, "description"));
      actions.put(id, action);
    }
    return action;
  }

  /** Updates the action in the first open project and performs it when it is available (later on the event thread unless now). */
  public void tryToExecute(final AnAction action, java.awt.event.InputEvent inputEvent, java.awt.Component contextComponent,
      String place, boolean now) {
    Runnable perform = () -> {
      com.intellij.openapi.project.Project[] open = com.intellij.openapi.project.ProjectManager.getInstance().getOpenProjects();
      AnActionEvent event = new AnActionEvent(dataId -> DataKeys.PROJECT.getName().equals(dataId) && open.length > 0 ? open[0] : null,
          action.getTemplatePresentation().clone());
      action.update(event);
      if (event.getPresentation().isVisible() && event.getPresentation().isEnabled()) action.actionPerformed(event);
    };
    if (now) perform.run(); else javax.swing.SwingUtilities.invokeLater(perform);
  }

  /** The first keyboard shortcut that the action's plugin.xml entry gives it (first-keystroke as Swing's KeyStroke reads it). */
  public KeyboardShortcut getKeyboardShortcut(String id) {
    for (IdeaPluginDescriptor d : PluginManager.getPlugins()) {
      Element e = d.getAction(id);
      Element shortcut = e == null ? null : e.getChild("keyboard-shortcut");
      if (shortcut != null) return new KeyboardShortcut(KeyStroke.getKeyStroke(shortcut.getAttributeValue("first-keystroke")));
    }
    return null;
  }

  /** The attribute, else action.ID.NAME of the plug-in's resource bundle. */
  private static String text(IdeaPluginDescriptor d, Element action, String name) {
    String text = action.getAttributeValue(name);
    if (text != null || d.getResourceBundleBaseName() == null) return text;
    ResourceBundle bundle = ResourceBundle.getBundle(d.getResourceBundleBaseName());
    String key = "action." + action.getAttributeValue("id") + "." + name;
    return bundle.containsKey(key) ? bundle.getString(key) : null;
  }
}
