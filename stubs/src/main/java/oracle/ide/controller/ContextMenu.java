package oracle.ide.controller;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** Stand-in for JDeveloper's ContextMenu: the navigator's pop-up menu that the listeners fill. */
public class ContextMenu {
  private final JPopupMenu popup = new JPopupMenu();

  public JMenu createMenu(String label, float weight) {
    return new JMenu(label);
  }

  public JMenuItem createMenuItem(IdeAction action) {
    return new JMenuItem(action);
  }

  public void add(JMenuItem item, float weight) {
    popup.add(item);
  }

  public JPopupMenu getGUI() {
    return popup;
  }
}
