package com.talnolio.jrebel.conf.gui.menu;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

/**
 * "Paste" in the text popup menu.
 */
public class PasteAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final JTextComponent comp;

    public PasteAction(JTextComponent comp) {
        super("Paste");
        this.comp = comp;
        setEnabled(comp.isEditable());
    }

    public void actionPerformed(ActionEvent e) {
        comp.paste();
    }
}
