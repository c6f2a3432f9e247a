/*
 * Shows a one-time style notice announcing remote server support: the constructor puts an HTML
 * label with a clickable link into this panel, and showDialog wraps the panel in a dialog over the
 * IDE main window, with a header built from a classpath logo.
 */
package com.talnolio.jrebel.ide.jdev.whatsnew;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import oracle.bali.ewt.dialog.DialogHeader;
import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.ide.Ide;

import org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class WhatsNewDialog extends JPanel {
  public static int VERSION = 1;

  public WhatsNewDialog() {
    JHtmlLabel label = new JHtmlLabel("We just wanted to let you know that we have implemented a new<br>" +
                                      "awesome feature -- <b>support for remote servers</b>.<br><br>" +
                                      "Read more about it <a href=\"http://manuals.vendor.example/jrebel/remoteserver/jdeveloper.html\">here</a>.<br>" +
                                      "Go to <b>Project Properties → JRebel</b> to configure.");
    // Each clicked link's target is handed to WebLink.browseAsync.
    label.addLinkListener((source, link) -> WebLink.browseAsync(link));

    add(label);
  }

  public void showDialog() {
    JEWTDialog dialog = JEWTDialog.createDialog(Ide.getMainWindow(), "JRebel", 1);
    try {
      BufferedImage image = ImageIO.read(getClass().getResource("/jr_logo.png"));
      // A negative width keeps the logo's aspect ratio while scaling it to a height of 27 pixels.
      dialog.setDialogHeader(new DialogHeader("What's new in JRebel for JDeveloper", image.getScaledInstance(-1, 27, Image.SCALE_SMOOTH)));
    } catch (IOException e) {
      // A read failure is rethrown unchecked, so the dialog is not shown.
      throw new RuntimeException(e);
    }
    dialog.setContent(this);
    dialog.runDialog();
  }
}
