package com.talnolio.jrebel.conf.gui.menu;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

/**
 * "Cut" in the text popup menu.
 */
public class CutAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final JTextComponent comp;

    public CutAction(JTextComponent comp) {
        super("Cut");
        this.comp = comp;
        setEnabled(comp.isEditable() && comp.getSelectedText() != null);
    }

    public void actionPerformed(ActionEvent e) {
        comp.cut();
    }
}
