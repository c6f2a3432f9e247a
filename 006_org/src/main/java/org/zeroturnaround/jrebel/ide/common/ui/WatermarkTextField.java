/*
 * Shows a dimmed hint in an empty text field and removes it on focus so the user can type in the
 * normal colour and font. One showingHint flag drives refresh, which swaps the shown text, colour
 * and font. The setter overrides recompute the hint colour or font and call refresh. getText
 * reports an empty string while the hint is shown, so callers never read the hint as input.
 */
package org.zeroturnaround.jrebel.ide.common.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;

public class WatermarkTextField extends JTextField implements FocusListener
{
  private static final long serialVersionUID = 1L;

  private String hint = "";
  private boolean showingHint = true;

  private Color foreground;
  private Color hintForeground;

  private Font normalFont;
  private Font hintFont;

  public WatermarkTextField() {
    super();
    addFocusListener(this);
    foreground = getForeground();
    hintForeground = doHintColor(foreground);
    normalFont = getFont();
    hintFont = normalFont;

    refresh();
  }

  public void setHint(String hint) {
    this.hint = hint == null ? "" : hint;
    refresh();
  }

  @Override
  public void setFont(Font font) {
    super.setFont(font);
    if (font != null) {
      normalFont = font;
      hintFont = font;
    }
    refresh();
  }

  /**
   * Moves brightness 0.4 toward the other half of the scale while keeping hue and saturation, so
   * the hint stays readable but differs from normal text: a brightness of 0.9 becomes 0.5, and 0.2
   * becomes 0.6.
   */
  protected static Color doHintColor(Color originalColor) {
    float[] hsb = Color.RGBtoHSB(originalColor.getRed(), originalColor.getGreen(), originalColor.getBlue(), null);
    if (hsb[2] > 0.5f)
      hsb[2] -= 0.4f;
    else
      hsb[2] += 0.4f;

    hsb[2] = Math.min(1, Math.max(hsb[2], 0));
    return new Color(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
  }

  @Override
  public void setForeground(Color color) {
    super.setForeground(color);
    foreground = color;
    hintForeground = doHintColor(foreground);
    refresh();
  }

  private void refresh() {
    if (showingHint) {
      // refresh can run from the overridden setters while the superclass is still being
      // constructed, possibly before a document exists, so text and styling are applied only once
      // there is one.
      if (getDocument() != null) {
        super.setForeground(hintForeground);
        super.setFont(hintFont);
        super.setText(hint);
      }
    } else {
      if (getDocument() != null) {
        super.setForeground(foreground);
        super.setFont(normalFont);
        super.setText("");
      }
    }
    revalidate();
    repaint();
  }

  @Override
  public void focusGained(FocusEvent e) {
    // Because getText returns empty while the hint is shown, this branch also covers the hint
    // state and clears the hint when the field gains focus.
    if (getText().isEmpty()) {
      showingHint = false;
      refresh();
    }
  }

  @Override
  public void focusLost(FocusEvent e) {
    if (getText().isEmpty()) {
      showingHint = true;
      refresh();
    }
  }

  @Override
  public void setText(@Nullable String text) {
    String trimmedText = StringUtils.trimToEmpty(text);

    super.setText(trimmedText);
    showingHint = trimmedText.isEmpty();
    refresh();
    // Leaving hint mode makes refresh empty the field, so non-empty text must be written again
    // afterwards; blank or null input is trimmed to empty and shows the hint instead.
    if (!trimmedText.isEmpty())
      super.setText(trimmedText);
  }

  @Override
  public String getText() {
    return showingHint ? "" : super.getText();
  }
}
