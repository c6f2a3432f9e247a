/*
 * Submits the dialog's current report, with the dialog as callback, when the left button is
 * released and the email validates; validation runs only for left-button releases.
 */
package com.talnolio.jrebel.android.studio;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class SendMouseListener extends MouseAdapter {
    final FeedbackDialog dialog;
    SendMouseListener(final FeedbackDialog instance) {
        super();
        dialog = instance;
    }
    @Override
    public void mouseReleased(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e) && dialog.isEmailValid()) {
            dialog.getSender().submit(dialog.getReport(), dialog);
        }
    }
}
