/*
 * Shows a cut, copy, paste, delete and select-all menu on a text component when a mouse event is
 * the platform's popup trigger.
 */
package com.talnolio.jrebel.conf.gui.menu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

public class PopupListener extends MouseAdapter {
    
    /**
     * Press and release are both checked because platforms differ in which one reports the
     * trigger.
     */
    public void mousePressed(MouseEvent e) {
        maybeShowPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
        maybeShowPopup(e);
    }

    private void maybeShowPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            // This listener must be registered on a JTextComponent, since the event source is cast
            // to one.
            JTextComponent comp = (JTextComponent)e.getComponent();
            if (comp.isEnabled()) {
                JPopupMenu menu = new JPopupMenu();
                menu.add(new CutAction(comp));
                menu.add(new CopyAction(comp));
                menu.add(new PasteAction(comp));
                menu.add(new DeleteAction(comp));
                menu.addSeparator();
                menu.add(new SelectAllAction(comp));
                menu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}
