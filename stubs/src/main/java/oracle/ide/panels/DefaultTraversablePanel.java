package oracle.ide.panels;

import javax.swing.JPanel;

/** Stand-in for JDeveloper's DefaultTraversablePanel: a settings page, told when it is shown (onEntry) and left (onExit). */
public class DefaultTraversablePanel extends JPanel {
  public void onEntry(TraversableContext context) {
  }

  public void onExit(TraversableContext context) {
  }
}
