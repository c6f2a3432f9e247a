/*
 * Swing label drawn as a rounded, coloured button whose fill follows the mouse. One listener
 * tracks hover and press and repaints when the state changes. A second listener forwards clicks to
 * whatever Runnable is set at that moment. The volatile state and onClick fields are shared
 * between these listeners and painting.
 */
package com.talnolio.jrebel.android.studio;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLabel;

public class ActionButton extends JLabel {

  private final Theme colors;

  private volatile ButtonState state = ButtonState.NORMAL;
  private volatile Runnable onClick = null;

  public ActionButton(Theme colors, String text) {
    super(text, CENTER);
    this.colors = colors;

    addMouseListener(new HoverPressListener());
    addMouseListener(new RunOnClickAdapter(new Runnable() {
      @Override
      public void run() {
        // Reads the field at click time, so setOnClick may be called after construction, or with
        // null so that clicks do nothing.
        Runnable onClick = ActionButton.this.onClick;
        if (onClick != null) {
          onClick.run();
        }
      }
    }));
  }

  enum ButtonState {
    NORMAL,
    HOVER,
    PRESSED
  }

  public void setOnClick(Runnable onClick) {
    this.onClick = onClick;
  }

  private RenderingHints createRenderingHints() {
    Map<RenderingHints.Key, Object> hints = new LinkedHashMap<>();
    hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    hints.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    return new RenderingHints(hints);
  }

  @Override
  public void paintComponent(Graphics g) {
    final Graphics2D g2d = (Graphics2D)g;

    final Rectangle r = getBounds();
    // Only the width and height of the bounds are used; the shape starts at the component's own
    // origin with corner arcs of 6 pixels.
    RoundRectangle2D round = new RoundRectangle2D.Double(0, 0, r.getWidth(),
        r.getHeight(), 6, 6);

    g2d.setRenderingHints(createRenderingHints());
    g2d.setPaint(stateColor());
    // The fill is done before super.paintComponent so that the label text is drawn over the
    // background.
    g2d.fill(round);
    super.paintComponent(g);
  }

  private Color stateColor() {
    switch (state) {
      case NORMAL:
        return colors.getHoverColor();
      case HOVER:
        return colors.getSelectionColor();
      case PRESSED:
        return colors.getPlaceholderColor();
    }
    // Java does not treat a switch statement over an enum as exhaustive, so this throw gives the
    // method a path after the switch.
    throw new IllegalStateException("Unknown button state " + state);
  }

  class HoverPressListener extends MouseAdapter {
    private volatile boolean hovered = false;
    private volatile boolean pressed = false;

    private HoverPressListener() {
    }

    private void updateState() {
      // Pressed takes precedence over hovered; for example, pressing and then leaving the button
      // keeps PRESSED until the mouse is released.
      ButtonState newState = ButtonState.NORMAL;
      if (pressed) {
        newState = ButtonState.PRESSED;
      }
      else if (hovered) {
        newState = ButtonState.HOVER;
      }

      if (state != newState) {
        state = newState;
        repaint();
      }
    }

    @Override
    public void mousePressed(MouseEvent e) {
      pressed = true;

      updateState();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      pressed = false;

      updateState();
    }

    @Override
    public void mouseEntered(MouseEvent e) {
      hovered = true;

      updateState();
    }

    @Override
    public void mouseExited(MouseEvent e) {
      hovered = false;

      updateState();
    }
  }
}
