package com.talnolio.jrebel.conf.gui.agent.custom;

import javax.swing.JTable;

public class StandardTable extends JTable {
    
    private static final long serialVersionUID = 1L;

    /**
     * Always returns true so that the table fills the viewport height and the area below the last row is shown as empty table.
     */
    @Override
    public boolean getScrollableTracksViewportHeight() {
        return true;
    }

}
