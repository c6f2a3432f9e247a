package com.intellij.openapi.ui.popup;

import com.intellij.ui.awt.RelativePoint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.HyperlinkListener;

/** Stand-in for IntelliJ IDEA's Balloon: an HTML panel on the popup layer of a frame, hidden after its fade-out time. */
public class Balloon {
  public enum Position { below, above, atLeft, atRight }

  private final JPanel panel = new JPanel(new BorderLayout(8, 0));
  private final long fadeoutTime;
  private final List<JBPopupListener> listeners = new ArrayList<JBPopupListener>();

  Balloon(String html, Icon icon, Color color, HyperlinkListener listener, long fadeoutTime) {
    this.fadeoutTime = fadeoutTime;
    JEditorPane text = new JEditorPane("text/html", html);
    text.setEditable(false);
    text.setOpaque(false);
    if (listener != null) text.addHyperlinkListener(listener);
    panel.setName("balloon");
    panel.setBackground(color);
    panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    if (icon != null) panel.add(new JLabel(icon), BorderLayout.WEST);
    panel.add(text, BorderLayout.CENTER);
  }

  public void addListener(JBPopupListener listener) {
    listeners.add(listener);
  }

  public void show(RelativePoint target, Position position) {
    JRootPane root = SwingUtilities.getRootPane(target.getComponent());
    if (root == null) return;
    LightweightWindowEvent event = new LightweightWindowEvent(this);
    for (JBPopupListener l : listeners) l.beforeShown(event);
    Dimension size = panel.getPreferredSize();
    Point at = SwingUtilities.convertPoint(target.getComponent(), target.getPoint(), root.getLayeredPane());
    panel.setBounds(Math.max(0, at.x - size.width), Math.max(0, at.y - size.height), size.width, size.height);
    root.getLayeredPane().add(panel, JLayeredPane.POPUP_LAYER);
    if (fadeoutTime > 0) {
      Timer timer = new Timer((int) fadeoutTime, e -> hide());
      timer.setRepeats(false);
      timer.start();
    }
  }

  public void hide() {
    if (panel.getParent() == null) return;
    panel.getParent().remove(panel);
    LightweightWindowEvent event = new LightweightWindowEvent(this);
    for (JBPopupListener l : listeners) l.onClosed(event);
  }
}
