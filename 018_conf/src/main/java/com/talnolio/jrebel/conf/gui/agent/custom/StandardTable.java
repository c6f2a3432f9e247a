package com.talnolio.jrebel.conf.gui.agent.custom;

import javax.swing.JTable;
import javax.swing.JViewport;

/**
 * Outside a JViewport it never tracks the height, so it keeps its preferred height there.
 */
public class StandardTable extends JTable {
    
    private static final long serialVersionUID = 1L;

    /**
     * Returns true while the rows fit in the viewport so that the table fills the viewport height and the area below the last row is shown as empty table.
     */
    @Override
    public boolean getScrollableTracksViewportHeight() {
        return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
    }

}
