/*
 * Mirrors each edit of a FeedbackDialog's email field into its report: it reads the field's whole
 * text and stores it as the metadata email, through withEmail and withMetadata, with setReport.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.ui.DocumentAdapter;

import javax.swing.event.DocumentEvent;

class EmailChangeListener extends DocumentAdapter {
    final FeedbackDialog dialog;
    EmailChangeListener(final FeedbackDialog instance) {
        super();
        dialog = instance;
    }
    @Override
    protected void textChanged(DocumentEvent e) {
        dialog.setReport(dialog.getReport().withMetadata(
                dialog.getReport().getMetadata().withEmail(dialog.getEmailField().getText())));
    }
}
