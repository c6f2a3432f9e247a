package com.talnolio.jrebel.conf.gui.menu;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

/**
 * "Select All" in the text popup menu.
 */
public class SelectAllAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final JTextComponent comp;

    public SelectAllAction(JTextComponent comp) {
        super("Select All");
        this.comp = comp;
        setEnabled(comp.getDocument().getLength() > 0);
    }

    public void actionPerformed(ActionEvent e) {
        comp.selectAll();
    }
}
