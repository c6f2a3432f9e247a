package com.talnolio.jrebel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.ide.jdev.config.util.ConfigurationUtil;
import com.talnolio.jrebel.ide.jdev.config.util.InvalidExternalAgentException;
import com.talnolio.jrebel.ide.jdev.preferences.AgentSelection;
import com.talnolio.jrebel.ide.jdev.preferences.RebelIdePreferences;
import com.talnolio.jrebel.ide.jdev.xml.RebelXmlUtil;

import java.io.File;
import java.nio.file.Files;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import oracle.ide.Context;
import oracle.ide.config.Preferences;
import oracle.ide.boot.Launcher;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.Project;
import oracle.ide.navigator.NavigatorManager;
import oracle.jdeveloper.runner.JRunProcess;
import oracle.jdeveloper.runner.JStarter;

import org.junit.jupiter.api.Test;

/** The add-in as JDeveloper's stand-in loads it from extension.xml. */
class JDeveloperAddinTest {

  @Test
  void toolbarToggleEnablesAndDisablesJRebel() throws Exception {
    Launcher.start();
    Context context = new Context(null, new Project(new File("target")));

    IdeAction action = Launcher.perform("com.talnolio.jrebel.EnableDisableJRebel", context);
    assertTrue(EnableDisableJRebelController.isJrebelEnabled());
    assertEquals("Disable JRebel", action.getValue(Action.NAME));

    Launcher.perform("com.talnolio.jrebel.EnableDisableJRebel", context);
    assertFalse(EnableDisableJRebelController.isJrebelEnabled());
    assertEquals("Enable JRebel", action.getValue(Action.NAME));
  }

  @Test
  void disabledAddsNoArgument() {
    assertFalse(EnableDisableJRebelController.isJrebelEnabled());
    assertEquals(0, new RebelJavaOptionProvider().getJavaOptions(new JRunProcess(new JStarter(), null, false)).length);
  }

  @Test
  void invalidExternalAgentRefused() {
    RebelIdePreferences preferences = RebelIdePreferences.getInstance(Preferences.getPreferences());
    preferences.setAgentSelection(AgentSelection.OTHER);
    preferences.setExternalJRebelJarPath("no-such/jrebel.jar");
    assertThrows(InvalidExternalAgentException.class, () -> ConfigurationUtil.getConfiguredJRebel(preferences));
  }

  @Test
  void projectMenuGeneratesAndRemovesRebelXml() throws Exception {
    Launcher.start();
    Project project = new Project(Files.createTempDirectory("jdev-project").toFile());
    Context context = new Context(null, project);

    // the project's JRebel menu, clicked before any action was performed: the menu's context is the project's
    JMenuItem item = ((JMenu) NavigatorManager.getWorkspaceNavigatorManager().showContextMenu(context).getGUI().getComponent(0)).getItem(0);
    item.doClick();
    File rebelXml = RebelXmlUtil.getRebelXmlFile(project);
    assertTrue(rebelXml.isFile());
    IdeAction action = (IdeAction) item.getAction();
    assertEquals("Disable JRebel", action.getValue(Action.NAME));

    // each project's menu is labelled for that project: Enable where there is no rebel.xml, Disable where there is
    Context other = new Context(null, new Project(Files.createTempDirectory("jdev-project").toFile()));
    assertEquals("Enable JRebel", ((JMenu) NavigatorManager.getWorkspaceNavigatorManager().showContextMenu(other).getGUI().getComponent(0)).getItem(0).getText());
    assertEquals("Disable JRebel", ((JMenu) NavigatorManager.getWorkspaceNavigatorManager().showContextMenu(context).getGUI().getComponent(0)).getItem(0).getText());

    Launcher.perform("com.talnolio.jrebel.EnableDisableJRebelProject", context);
    assertFalse(rebelXml.exists());
    assertEquals("Enable JRebel", action.getValue(Action.NAME));
  }

  @Test
  void rebelXmlNamesTheClassesOfAProjectWhosePathHasASpace() throws Exception {
    Launcher.start();
    Project project = new Project(Files.createTempDirectory("jdev project").toFile());
    Launcher.perform("com.talnolio.jrebel.EnableDisableJRebelProject", new Context(null, project));
    String xml = Files.readString(RebelXmlUtil.getRebelXmlFile(project).toPath());
    assertTrue(xml.contains("\"" + new File(project.getBaseDirectory(), "classes").getAbsolutePath() + "\""), xml);
  }
}
