package oracle.ide.panels;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JDialog;

import oracle.ide.config.Preferences;

/** Stand-in for JDeveloper's TDialogLauncher: shows a settings page in a modal dialog over the preferences. */
public class TDialogLauncher {
  private final Window owner;
  private final String title;
  private final DefaultTraversablePanel panel;

  public TDialogLauncher(Window owner, String title, DefaultTraversablePanel panel, Object helpId) {
    this.owner = owner;
    this.title = title;
    this.panel = panel;
  }

  public boolean showDialog() {
    TraversableContext context = new TraversableContext(Preferences.getPreferences());
    panel.onEntry(context);
    JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
    dialog.setContentPane(panel);
    dialog.pack();
    dialog.setVisible(true);
    panel.onExit(context);
    return true;
  }
}
