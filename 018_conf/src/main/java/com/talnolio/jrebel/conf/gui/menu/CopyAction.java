package com.talnolio.jrebel.conf.gui.menu;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

/**
 * "Copy" in the text popup menu.
 */
public class CopyAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final JTextComponent comp;

    public CopyAction(JTextComponent comp) {
        super("Copy");
        this.comp = comp;
        setEnabled(comp.getSelectedText() != null);
    }

    public void actionPerformed(ActionEvent e) {
        comp.copy();
    }
}
