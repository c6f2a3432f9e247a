package com.talnolio.javarebel.idea.plugin;

import com.intellij.idea.Main;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.WindowManager;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/** Test helper: the IntelliJ IDEA stand-in with the plug-in of plugin.xml, a project of one module, and its balloons. */
class IdeaHost {
  static {
    try {
      System.setProperty("idea.config.path", Files.createTempDirectory("idea-config").toString());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    Main.start();
  }

  /** Opens a new project directory with one module, MODULE/src/main/java. */
  static Project openProject(String module) throws Exception {
    File dir = Files.createTempDirectory("project").toFile();
    new File(dir, module + "/src/main/java").mkdirs();
    return ProjectManager.getInstance().loadAndOpenProject(dir.getPath());
  }

  /** Waits up to 10 s for a balloon in a project frame whose text contains the given one. */
  static boolean balloonShown(String text) throws Exception {
    for (int i = 0; i < 100; i++) {
      final boolean[] found = {false};
      SwingUtilities.invokeAndWait(() -> {
        try {
          for (IdeFrame frame : WindowManager.getInstance().getAllFrames()) found[0] |= contains(((JFrame) frame).getLayeredPane(), text);
        } catch (BadLocationException e) {
          throw new IllegalStateException(e);
        }
      });
      if (found[0]) return true;
      Thread.sleep(100);
    }
    return false;
  }

  private static boolean contains(Container c, String text) throws BadLocationException {
    for (Component child : c.getComponents()) {
      Document shown = child instanceof JEditorPane ? ((JEditorPane) child).getDocument() : null;
      if (shown != null && shown.getText(0, shown.getLength()).contains(text)) return true;
      if (child instanceof Container && contains((Container) child, text)) return true;
    }
    return false;
  }
}
