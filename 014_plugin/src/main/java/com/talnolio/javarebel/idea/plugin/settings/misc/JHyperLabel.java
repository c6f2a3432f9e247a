/*
 * A Swing label that works as a hyperlink. It draws its text in dark blue with a hand cursor,
 * turns lighter while the pointer is over it, and opens the given link in the system browser when
 * clicked.
 */
package com.talnolio.javarebel.idea.plugin.settings.misc;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JLabel;

public class JHyperLabel extends JLabel {
  /**
   * The resting colour is restored on mouse exit, and the hover colour is set on mouse enter.
   */
  private static final Color COLOR = new Color(0, 0, 150);
  private static final Color HOVER_COLOR = new Color(60, 60, 220);
  public JHyperLabel(String text, String link) {
    super(text);
    setText(text);
    setForeground(COLOR);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    try {
      // The link is parsed once, here. A malformed string throws a RuntimeException that wraps the
      // URISyntaxException, so no label is built with a bad link.
      final URI url = new URI(link);
      addMouseListener(getMouseListener(url));
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  private MouseListener getMouseListener(final URI url) {
    return new MouseListener() {
      public void mouseClicked(MouseEvent e) {
        try {
          // Browser failures, or desktops that lack browse support, are only printed, and the
          // label stays usable.
          Desktop.getDesktop().browse(url);
        } catch (IOException ex) {
          ex.printStackTrace();
        } catch (UnsupportedOperationException ex) {
          ex.printStackTrace();
        }
      }

      public void mousePressed(MouseEvent e) {
      }

      public void mouseReleased(MouseEvent e) {
      }

      public void mouseEntered(MouseEvent e) {
        setForeground(HOVER_COLOR);
      }

      public void mouseExited(MouseEvent e) {
        setForeground(COLOR);
      }
    };
  }
}
