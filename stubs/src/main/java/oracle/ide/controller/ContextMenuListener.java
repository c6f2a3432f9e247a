package oracle.ide.controller;

import oracle.ide.Context;

/** Stand-in for JDeveloper's ContextMenuListener. */
public interface ContextMenuListener {
  void menuWillShow(ContextMenu menu);

  void menuWillHide(ContextMenu menu);

  boolean handleDefaultAction(Context context);
}
