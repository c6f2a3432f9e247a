/*
 * A text field whose 1-pixel border color and background follow two flags, highlighted and
 * enabled, using colors from a Theme. The constructor and both setters recompute the look through
 * refreshAppearance.
 */
package com.talnolio.jrebel.android.studio;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

public class StyledTextField extends JTextField {
    private final Theme theme;

    private volatile boolean highlighted = false;

    private volatile boolean enabled = true;

    public StyledTextField(Theme theme) {
        super();
        this.theme = theme;
        refreshAppearance();
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        refreshAppearance();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The own flag is set before refreshAppearance so the new state is read; the superclass
        // call then applies the real enabled state.
        this.enabled = enabled;
        refreshAppearance();
        super.setEnabled(enabled);
    }

    /**
     * For the border, highlight wins over disabled, but the background depends only on enabled: a
     * highlighted, disabled field gets the highlight border and the disabled background. The inner
     * 5-pixel empty border pads the text inside the line.
     */
    private void refreshAppearance() {
        final Color borderColor;
        if (highlighted) {
            borderColor = theme.getHighlightBorderColor();
        } else if (!enabled) {
            borderColor = theme.getDisabledBorderColor();
        } else {
            borderColor = theme.getNormalBorderColor();
        }
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(borderColor, 1),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        setBackground(enabled ? theme.getBackgroundColor() : theme.getDisabledBackgroundColor());
    }
}
