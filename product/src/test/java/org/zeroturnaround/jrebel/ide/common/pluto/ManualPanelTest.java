package org.zeroturnaround.jrebel.ide.common.pluto;

import static org.junit.jupiter.api.Assertions.*;
import static org.zeroturnaround.jrebel.ide.common.Screens.*;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The remote-server setup as ManualPanel's main opens it: the steps of the chosen JVM, server and OS with their snippets. */
class ManualPanelTest {

  @Test
  void mainShowsTheSetupStepsAndSnippets() throws Exception {
    SwingUtilities.invokeAndWait(() -> ManualPanel.main());
    JFrame[] frame = new JFrame[1];
    assertTrue(waitFor(() -> {
      for (Frame f : Frame.getFrames()) {
        if ("TEST".equals(f.getTitle()) && f.isShowing()) frame[0] = (JFrame) f;
      }
      return frame[0] != null && !find(frame[0].getContentPane(), CodeSnippetPanel.class).isEmpty();
    }));
    List<CodeSnippetPanel> snippets = find(frame[0].getContentPane(), CodeSnippetPanel.class);
    assertEquals(2, snippets.size());
    assertEquals("JAVA_OPTS=\"-agentpath:[JRebel root folder]/lib/libjrebel64.so -Drebel.remoting_plugin=true $JAVA_OPTS\"",
        snippets.get(0).getText().trim());
    assertEquals("./bin/standalone.sh", snippets.get(1).getText().trim());
    onEdt(() -> frame[0].dispose());
  }

  @Test
  void everyChoiceOfTheComboBoxesHasItsSteps() throws Exception {
    ManualPanel[] panel = new ManualPanel[1];
    onEdt(() -> panel[0] = new ManualPanel(700, "", new PlutoInfoContainer(PlutoUtils.readResource(PlutoUtils.RESOURCE_CLI)), null, null));
    List<JComboBox> combos = find(panel[0], JComboBox.class); // the OS, JVM and server choices, each after its "Select ..."
    List<String> shown = new ArrayList<>();
    for (String jvm : items(combos, ManualPanel.SELECT_JDK)) {
      onEdt(() -> panel[0].selectPath(jvm));
      for (String server : items(combos, ManualPanel.SELECT_SERVER)) {
        for (String os : items(combos, ManualPanel.SELECT_OS)) {
          onEdt(() -> panel[0].selectPath(jvm, server, os));
          assertEquals(List.of(jvm, server, os), List.of(panel[0].getSelectedPath()));
          assertEquals(2, find(panel[0], CodeSnippetPanel.class).size(), jvm + server + os);
          shown.add(server);
        }
      }
    }
    assertEquals(8, shown.size()); // 2 JVMs x 2 servers (Tomcat on both) x 2 OSes
  }

  private static List<String> items(List<JComboBox> combos, String select) {
    for (JComboBox<?> combo : combos) {
      if (select.equals(combo.getItemAt(0))) {
        List<String> items = new ArrayList<>();
        for (int i = 1; i < combo.getItemCount(); i++) items.add((String) combo.getItemAt(i));
        return items;
      }
    }
    throw new AssertionError(select);
  }
}
