package com.talnolio.jrebel.ide.jdev.config.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.ide.jdev.xml.RebelXmlUtil;
import com.talnolio.jrebel.remoting.RemotingFixture;

import java.awt.Window;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.ide.boot.Launcher;
import oracle.ide.model.Project;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.ide.common.Screens;

/** Project Properties > JRebel, opened in JDeveloper's stand-in: Test Connection answers, the project's server is kept and shown. */
class RebelProjectPropertiesPanelTest {

  private static JDialog open(Project project, CompletableFuture<?>[] closed) throws Exception {
    closed[0] = CompletableFuture.runAsync(() -> Launcher.open("JRebelProjectProperties", project));
    JDialog[] dialog = new JDialog[1];
    assertTrue(Screens.waitFor(() -> {
      for (Window w : Window.getWindows()) {
        if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane() instanceof RebelProjectPropertiesPanel) dialog[0] = (JDialog) w;
      }
      return dialog[0] != null || closed[0].isDone();
    }));
    if (dialog[0] == null) closed[0].get(); // the page did not open: its failure
    return dialog[0];
  }

  @Test
  void testsTheConnectionAndKeepsTheProjectsServer() throws Exception {
    Launcher.start();
    Project project = new Project(Files.createTempDirectory("jdev-remote").toFile());
    String url = RemotingFixture.remoteAgent().toString();
    CompletableFuture<?>[] closed = new CompletableFuture<?>[1];
    JDialog page = open(project, closed);
    Screens.onEdt(() -> {
      Screens.find(page.getContentPane(), JCheckBox.class).get(0).setSelected(true);
      Screens.find(page.getContentPane(), JTextField.class).get(0).setText(url);
      Screens.find(page.getContentPane(), AbstractButton.class).stream().filter(b -> "Test Connection".equals(b.getText())).findFirst().get().doClick();
    });
    assertTrue(Screens.waitFor(() -> Screens.find(page.getContentPane(), JLabel.class).stream().anyMatch(l -> "Connection successful.".equals(l.getText()))));
    Screens.onEdt(page::dispose);
    closed[0].get(10, TimeUnit.SECONDS);

    JDialog again = open(project, closed);
    assertEquals(url, Screens.find(again.getContentPane(), JTextField.class).get(0).getText());
    Screens.onEdt(again::dispose);
    closed[0].get(10, TimeUnit.SECONDS);
  }

  @Test
  void generatesTheRebelXmlOfTheProjectItEdits() throws Exception {
    Launcher.start();
    Project project = new Project(Files.createTempDirectory("jdev-edited").toFile()); // not the IDE's active project
    CompletableFuture<?>[] closed = new CompletableFuture<?>[1];
    JDialog page = open(project, closed);
    Screens.onEdt(() -> Screens.find(page.getContentPane(), AbstractButton.class).stream()
        .filter(b -> "Generate rebel.xml".equals(b.getText())).findFirst().get().doClick());
    Screens.onEdt(page::dispose);
    closed[0].get(10, TimeUnit.SECONDS);
    assertTrue(RebelXmlUtil.getRebelXmlFile(project).isFile());
  }
}
