/*
 * Declares what a UI theme must supply: colors for text, borders, backgrounds and states, icons, a
 * border factory and a tabbed pane. It also holds a shared set of fixed colors as interface
 * constants, usable without an instance. StyledTextField reads the border and background getters,
 * and UiFactory reads the text colors.
 */
package com.talnolio.jrebel.android.studio;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;

public interface Theme {

    /**
     * Fields in an interface are implicitly public, static and final, so each Color is created
     * once, when Theme is initialized.
     */
    Color primaryColor = new Color(0xC05746);

    Color surfaceColor = new Color(0xF47369);

    Color darkColor = new Color(0x3C3F41);

    Color borderColor = new Color(0xD7D7D7);

    Color errorColor = new Color(0xFF3A3A);

    Color accentColor = new Color(0xFF3A3A);

    Color mutedColor = new Color(0xdedede);

    Color disabledColor = new Color(0x787979);

    Color highlightColor = new Color(0xCDCDCD);

    Color textColor = new Color(0x5a5a5a);

    Color whiteColor = new Color(255, 255, 255);

    Color linkColor = new Color(0x45494A);

    Color panelColor = new Color(0xECECEC);

    Color darkTextColor = new Color(0x3C3F41);

    Color lightGrayColor = new Color(0x999999);

    Color grayColor = new Color(0x95C11F);

    Color paleColor = new Color(0xA2D121);

    Color hintColor = new Color(0x8AB21C);

    Color subtleColor = new Color(0x979797);

    Color getTextColor();

    /**
     * StyledTextField uses this color for the border whenever the field is highlighted, even when
     * it is disabled.
     */
    Color getHighlightBorderColor();

    Color getNormalBorderColor();

    Color getDisabledBorderColor();

    Color getBackgroundColor();

    /**
     * StyledTextField uses this as the background whenever the field is disabled, whether or not
     * it is highlighted.
     */
    Color getDisabledBackgroundColor();

    Color getSecondaryTextColor();

    Color getHoverColor();

    Color getSelectionColor();

    Color getPlaceholderColor();

    Color getInverseTextColor();

    Icon getWarningIcon();

    Icon getCloseIcon();

    Icon getInfoIcon();

    Icon getSuccessIcon();

    Icon getErrorIcon();

    Icon getArrowIcon();

    Border createBorder(Color borderColor, int borderWidth, int bottomPadding);

    JTabbedPane getTabbedPane();

}
