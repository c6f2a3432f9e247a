package com.talnolio.jrebel.conf.gui.agent.custom;

import javax.swing.table.DefaultTableModel;

/**
 * Table model whose cells are edited only through the edit dialog.
 */
public class ReadOnlyTableModel extends DefaultTableModel {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
