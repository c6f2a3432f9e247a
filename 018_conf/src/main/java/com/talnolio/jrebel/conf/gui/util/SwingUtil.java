/*
 * Provides window lookup, frame icon loading and look-and-feel setup. initLookAndFeel installs a
 * font policy that raises Substance fonts to at least MINIMUM_FONT_SIZE, then queues the Sahara
 * skin on the event dispatch thread.
 */
package com.talnolio.jrebel.conf.gui.util;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.fonts.FontPolicy;
import org.jvnet.substance.fonts.FontSet;
import org.jvnet.substance.skin.SubstanceSaharaLookAndFeel;

public class SwingUtil {

    private static final Log log = LogFactory.getLog(SwingUtil.class);

    private static final int MINIMUM_FONT_SIZE = 12;

    /**
     * Walks up the parent chain until it reaches a Frame or Dialog, which includes JFrame and
     * JDialog; a component with no such ancestor reaches a null parent and throws
     * NullPointerException.
     */
    public static Window getWindowForComponent(Component parentComponent) throws HeadlessException {
        if ((parentComponent instanceof Frame) || (parentComponent instanceof Dialog)) {
            return (Window)parentComponent;
        }
        return getWindowForComponent(parentComponent.getParent());
    }

    public static void initIcon(JFrame frame) {
        try {
            // The name is resolved relative to this class's package; on a read failure the frame
            // keeps its current icon.
            frame.setIconImage(ImageIO.read(SwingUtil.class.getResource("icon.gif")));
        } catch (IOException e) { }        
    }
    
    public static void initLookAndFeel() {
        try {
            
            final FontSet fontSet = SubstanceLookAndFeel.getFontPolicy().getFontSet("Substance", null);
            int size = fontSet.getControlFont().getSize();
            
            // For an 11-point control font the increase is 1; for 13 it is -1, and the fonts are
            // left alone.
            final int increase = MINIMUM_FONT_SIZE - size;
            
            if (increase > 0) {
                log.debug("Font size is too small (" + size + ") - increasing it by " + increase);
                // The policy returns a wrapper around the font set read above, whatever
                // look-and-feel name is asked for.
                FontPolicy newFontPolicy = new FontPolicy() {
                    public FontSet getFontSet(String lafName, UIDefaults table) {
                        return new IncreasedFontSet(fontSet, increase);
                    }
                };
                SubstanceLookAndFeel.setFontPolicy(newFontPolicy);
            } else {
                log.debug("Font size is good (" + size + ")");
            }
            initSubstanceLookAndFeel();
        } catch (Exception e) {
            log.error("Could not set look and field", e);
        }
    }
    

    private static void initSubstanceLookAndFeel() {
        // invokeLater makes the switch on the event dispatch thread, so it can happen after
        // initLookAndFeel returns.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    UIManager.setLookAndFeel(new SubstanceSaharaLookAndFeel());
                } catch (UnsupportedLookAndFeelException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
