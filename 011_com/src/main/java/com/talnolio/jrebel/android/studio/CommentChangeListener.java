/*
 * Mirrors each edit of a FeedbackDialog's comment area into its report: it reads the area's whole
 * text and stores it as the metadata comment, through withComment and withMetadata, with
 * setReport.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.ui.DocumentAdapter;

import javax.swing.event.DocumentEvent;

class CommentChangeListener extends DocumentAdapter {
    final FeedbackDialog dialog;
    CommentChangeListener(final FeedbackDialog instance) {
        super();
        dialog = instance;
    }
    @Override
    protected void textChanged(DocumentEvent e) {
        dialog.setReport(dialog.getReport().withMetadata(
                dialog.getReport().getMetadata().withComment(dialog.getCommentArea().getText())));
    }
}
