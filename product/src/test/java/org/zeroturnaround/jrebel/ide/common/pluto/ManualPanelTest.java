package org.zeroturnaround.jrebel.ide.common.pluto;

import static org.junit.jupiter.api.Assertions.*;
import static org.zeroturnaround.jrebel.ide.common.Screens.*;

import java.awt.Frame;
import java.util.List;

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
}
