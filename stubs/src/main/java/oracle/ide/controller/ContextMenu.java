package oracle.ide.controller;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import oracle.ide.Context;

/**
 * Stand-in for JDeveloper's ContextMenu: the navigator's pop-up menu that the listeners fill, on the selection's context;
 * each item's action is updated for that context before the menu shows.
 */
public class ContextMenu {
  private final JPopupMenu popup = new JPopupMenu();
  private final Context context;

  public ContextMenu(Context context) {
    this.context = context;
  }

  public JMenu createMenu(String label, float weight) {
    return new JMenu(label);
  }

  public JMenuItem createMenuItem(IdeAction action) {
    action.update(context);
    JMenuItem item = new JMenuItem(action);
    item.putClientProperty(Context.class, context);
    return item;
  }

  public void add(JMenuItem item, float weight) {
    popup.add(item);
  }

  public JPopupMenu getGUI() {
    return popup;
  }
}
