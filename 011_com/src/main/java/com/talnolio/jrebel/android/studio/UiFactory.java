/*
 * Creates the Swing components used across the UI in a common style, with font sizes of 10, 14, 16
 * or 20 points and text color taken from a Theme. The layout helpers wrap a component in a JPanel
 * with a GroupLayout that centers it horizontally and caps its width. Links are ordinary labels
 * given an underline and a hand cursor, and two Joda formatters are shared for showing dates.
 */
package com.talnolio.jrebel.android.studio;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class UiFactory {

    private static final Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);

    /**
     * The pattern gives a two-digit day, a short month name and, in Joda, 'YYYY' as the year of
     * era. Joda formatters are immutable, so one static instance serves every caller.
     */
    static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("dd MMM, YYYY");

    static final DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("dd MMM, YYYY HH:mm");

    public static JLabel createTitleLabel(Theme theme, String text) {
        JLabel titleLabel = new JLabel(text, SwingConstants.CENTER);
        titleLabel.setFont(titleLabel.getFont().deriveFont(20f));
        titleLabel.setForeground(theme.getTextColor());
        return titleLabel;
    }

    /**
     * Uses a fixed 10-pixel gap above the label.
     */
    public static JComponent layoutLabeled(JLabel label, JComponent component, int maxWidth) {
        return layoutLabeledWithGap(label, component, maxWidth, 10);
    }

    /**
     * Vertically the gap comes first, then the label above the component. Horizontally both sit in
     * one centered column between two gaps that stretch from 0 up to 300 pixels.
     */
    public static JComponent layoutLabeledWithGap(JLabel label, JComponent component, int maxWidth,
            int gap) {
        JPanel panel = new JPanel();
        // Only the width of this maximum size limits the centered column, keeping the component
        // from growing past maxWidth.
        component.setMaximumSize(new Dimension(maxWidth, -1));

        GroupLayout layout = new GroupLayout(panel);
        layout.setHorizontalGroup(layout.createSequentialGroup() //
                .addGap(0, 0, 300)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER) //
                        .addComponent(label) //
                        .addComponent(component)) //
                .addGap(0, 0, 300));
        layout.setVerticalGroup(layout.createSequentialGroup() //
                .addGap(gap).addComponent(label).addComponent(component));
        panel.setLayout(layout);
        return panel;
    }

    /**
     * Same horizontal centering as layoutLabeledWithGap, without a label or a top gap.
     */
    public static JComponent layoutCentered(JComponent component, int maxWidth) {
        JPanel panel = new JPanel();
        component.setMaximumSize(new Dimension(maxWidth, -1));

        GroupLayout layout = new GroupLayout(panel);
        layout.setHorizontalGroup(layout.createSequentialGroup() //
                .addGap(0, 0, 300)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER) //
                        .addComponent(component)) //
                .addGap(0, 0, 300));
        layout.setVerticalGroup(layout.createSequentialGroup() //
                .addComponent(component));
        panel.setLayout(layout);
        return panel;
    }

    public static JLabel createLabel(Theme theme, String text) {
        return createStyledLabel(theme, text, false);
    }

    /**
     * The font is resized first and then made bold, so bold labels are 14 points too.
     */
    public static JLabel createStyledLabel(Theme theme, String text, boolean bold) {
        JLabel label = new JLabel(text, SwingConstants.CENTER);
        Font font = label.getFont().deriveFont(14f);
        if (bold) {
            font = font.deriveFont(Font.BOLD);
        }
        label.setFont(font);
        label.setForeground(theme.getTextColor());
        return label;
    }

    public static JButton createButton(Theme theme, String text) {
        JButton button = new JButton(text);
        button.setFont(button.getFont().deriveFont(14f));
        button.setForeground(theme.getTextColor());
        // Insets of 4 pixels at top and bottom and none at the sides.
        button.setMargin(new Insets(4, 0, 4, 0));
        return button;
    }

    /**
     * Border and background come from StyledTextField itself; only the font and text color are set
     * here.
     */
    public static StyledTextField createTextField(Theme theme) {
        StyledTextField field = new StyledTextField(theme);
        field.setFont(field.getFont().deriveFont(14f));
        field.setForeground(theme.getTextColor());
        return field;
    }

    public static JCheckBox createCheckBox(Theme theme, String text) {
        JCheckBox cb = new JCheckBox(text);
        cb.setFont(cb.getFont().deriveFont(14f));
        cb.setForeground(theme.getTextColor());
        return cb;
    }

    public static JLabel createLinkLabel(Theme theme, String text) {
        JLabel link = createLabel(theme, text);
        makeLink(link);
        return link;
    }

    /**
     * A plain JPanel lays out its child with FlowLayout. The width cap is set on the component,
     * not on the panel.
     */
    public static JComponent wrapWithWidth(JComponent component, int width) {
        JComponent wrapped = new JPanel();
        wrapped.add(component);
        component.setMaximumSize(new Dimension(width, -1));
        return wrapped;
    }

    /**
     * Text is white whatever the theme, and the minimum size is 400 by 50 pixels.
     */
    public static ActionButton createBanner(Theme theme, String text) {
        ActionButton banner = new ActionButton(theme, text);
        banner.setForeground(Color.white);
        banner.setFont(banner.getFont().deriveFont(16f));
        banner.setMinimumSize(new Dimension(400, 50));
        return banner;
    }

    /**
     * Underlines the label and gives it a hand cursor so it looks like a link.
     */
    public static void makeLink(JLabel link) {
        // The raw Map receives the underline entry, and deriveFont builds a new Font from the
        // edited attributes, which then replaces the label's font.
        Map attributes = link.getFont().getAttributes();
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        link.setFont(link.getFont().deriveFont(attributes));
        // Every link shares the single static hand cursor.
        link.setCursor(handCursor);
    }

    /**
     * 10-point text in the theme's secondary color; unlike createLabel, no center alignment is
     * set.
     */
    public static JLabel createHintLabel(Theme theme, String text) {
        JLabel hint = new JLabel(text);
        hint.setForeground(theme.getSecondaryTextColor());
        hint.setFont(hint.getFont().deriveFont(10f));
        return hint;
    }

    private static int paletteIndex = 0;
    private static Color[] palette = new Color[] {new Color(0xFF00FF), new Color(0xFF0000), new Color(0x00FF00),
            new Color(0x0000FF), new Color(0xFFFF00)};
}
