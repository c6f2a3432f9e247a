package com.talnolio.jrebel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.Action;

import oracle.ide.Context;
import oracle.ide.boot.Launcher;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.Project;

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
}
