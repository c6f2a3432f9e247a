package oracle.bali.ewt.dialog;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/** Stand-in for JDeveloper's DialogHeader: a dialog's title line with a picture. */
public class DialogHeader extends JLabel {
  public DialogHeader(String title, Image image) {
    super(title, new ImageIcon(image), LEADING);
  }
}
