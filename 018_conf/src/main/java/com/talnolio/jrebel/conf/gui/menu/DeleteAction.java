package com.talnolio.jrebel.conf.gui.menu;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

/**
 * "Delete" in the text popup menu.
 */
public class DeleteAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final JTextComponent comp;

    public DeleteAction(JTextComponent comp) {
        super("Delete");
        this.comp = comp;
        setEnabled(comp.isEditable() && comp.getSelectedText() != null);
    }

    public void actionPerformed(ActionEvent e) {
        comp.replaceSelection("");
    }
}
