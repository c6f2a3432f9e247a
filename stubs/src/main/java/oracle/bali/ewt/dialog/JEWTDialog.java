package oracle.bali.ewt.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;

/** Stand-in for JDeveloper's JEWTDialog: a modal dialog with a header, content and an OK button. */
public class JEWTDialog extends JDialog {
  private JEWTDialog(Frame owner, String title) {
    super(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
    JButton ok = new JButton("OK");
    ok.addActionListener(e -> dispose());
    getContentPane().add(ok, BorderLayout.SOUTH);
  }

  public static JEWTDialog createDialog(Frame owner, String title, int buttons) {
    return new JEWTDialog(owner, title);
  }

  public void setDialogHeader(DialogHeader header) {
    getContentPane().add(header, BorderLayout.NORTH);
  }

  public void setContent(Component content) {
    getContentPane().add(content, BorderLayout.CENTER);
  }

  public boolean runDialog() {
    pack();
    setVisible(true);
    return true;
  }
}
