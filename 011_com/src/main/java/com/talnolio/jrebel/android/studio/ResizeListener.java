/*
 * Calls updateUI on the feedback dialog's comment area each time the component it listens to is
 * resized.
 */
package com.talnolio.jrebel.android.studio;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeListener extends ComponentAdapter {
    final FeedbackDialog dialog;
    ResizeListener(final FeedbackDialog instance) {
        super();
        dialog = instance;
    }
    @Override
    public void componentResized(ComponentEvent e) {
        dialog.getCommentArea().updateUI();
    }
}
