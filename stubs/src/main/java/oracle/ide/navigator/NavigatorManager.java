package oracle.ide.navigator;

import java.util.ArrayList;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.ContextMenuListener;

/** Stand-in for JDeveloper's NavigatorManager: the workspace navigator, whose context menu the listeners fill. */
public class NavigatorManager {
  private static final NavigatorManager workspaceNavigatorManager = new NavigatorManager();

  private final List<ContextMenuListener> listeners = new ArrayList<ContextMenuListener>();

  public static NavigatorManager getWorkspaceNavigatorManager() {
    return workspaceNavigatorManager;
  }

  public void addContextMenuListener(ContextMenuListener listener, Object filter) {
    listeners.add(listener);
  }

  /** What JDeveloper does on a right click in the navigator, on the context of the selected node. */
  public ContextMenu showContextMenu(Context context) {
    ContextMenu menu = new ContextMenu(context);
    for (ContextMenuListener l : listeners) l.menuWillShow(menu);
    return menu;
  }
}
