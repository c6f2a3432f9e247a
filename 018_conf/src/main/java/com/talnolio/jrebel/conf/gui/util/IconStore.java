/*
 * Loads six GIF icons from absolute classpath paths once, when the class is initialized, and
 * exposes them through public static fields with short descriptions.
 */
package com.talnolio.jrebel.conf.gui.util;

import java.net.URL;

import javax.swing.ImageIcon;

public class IconStore {
    /**
     * These fields are assigned only by the static block below, and they hold null if loading
     * stops before reaching them.
     */
    public static ImageIcon doneIcon;
    public static ImageIcon errorIcon;
    public static ImageIcon warnIcon;
    public static ImageIcon activatedIcon;
    public static ImageIcon infoIcon;
    public static ImageIcon pasteIcon;
    
    static {
        // Loading runs in order; if one step throws, the exception is printed and every later icon
        // stays null.
        try {
            
            // A leading slash makes getResource resolve from the classpath root, not from this
            // class's package.
            URL doneIconUrl = IconStore.class.getResource("/com/talnolio/jrebel/conf/gui/done.gif");
            doneIcon = new ImageIcon(doneIconUrl, "Check");
            
            URL errorIconUrl = IconStore.class.getResource("/com/talnolio/jrebel/conf/gui/errorstate.gif");
            errorIcon = new ImageIcon(errorIconUrl, "Error");
            
            URL warnIconUrl = IconStore.class.getResource("/com/talnolio/jrebel/conf/gui/warn.gif");
            warnIcon = new ImageIcon(warnIconUrl, "Not Activated");
            
            URL activatedIconUrl = IconStore.class.getResource("/com/talnolio/jrebel/conf/gui/activated.gif");
            activatedIcon = new ImageIcon(activatedIconUrl, "JRebel Activated");
            
            URL infoIconUrl = IconStore.class.getResource("/com/talnolio/jrebel/conf/gui/info.gif");
            infoIcon = new ImageIcon(infoIconUrl, "Information");
            
            URL pasteIconUrl = IconStore.class.getResource("/com/talnolio/jrebel/conf/gui/paste.gif");
            pasteIcon = new ImageIcon(pasteIconUrl, "Paste License Code");
            
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
