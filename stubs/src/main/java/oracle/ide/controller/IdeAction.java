package oracle.ide.controller;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import oracle.ide.Context;
import oracle.ide.Ide;

/**
 * Stand-in for JDeveloper's IdeAction: an action of the extension.xml, known by its command id, performed by its
 * controller on a context; a toggle action flips its state before the controller handles it.
 */
public class IdeAction extends AbstractAction {
  private static final Map<Integer, IdeAction> actions = new HashMap<Integer, IdeAction>();

  private final boolean toggle;
  private final Controller controller;
  private boolean state;

  public IdeAction(String id, String name, boolean toggle, Controller controller) {
    super(name);
    this.toggle = toggle;
    this.controller = controller;
    actions.put(Ide.findOrCreateCmdID(id), this);
  }

  public static IdeAction find(int commandId) {
    return actions.get(commandId);
  }

  public boolean getState() {
    return state;
  }

  /** What JDeveloper does before a menu with the action shows: the controller updates it for the menu's context. */
  public void update(Context context) {
    controller.update(this, context);
  }

  /** What JDeveloper does when the user picks the action: the controller updates it, then handles it. */
  public void performAction(Context context) {
    if (!controller.update(this, context) || !isEnabled()) return;
    if (toggle) state = !state;
    controller.handleEvent(this, context);
  }

  /** A click on the action's menu item: performed on the context of the menu it is in. */
  public void actionPerformed(ActionEvent e) {
    performAction((Context) ((JComponent) e.getSource()).getClientProperty(Context.class));
  }
}
