package oracle.javatools.util;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

import oracle.ide.Ide;

/** Stand-in for JDeveloper's SwingUtils. */
public class SwingUtils {
  public static Window getToplevelWindow() {
    Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    return w != null ? w : Ide.getMainWindow();
  }
}
