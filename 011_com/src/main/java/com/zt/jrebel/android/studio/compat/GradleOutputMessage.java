/*
 * Common view of a parsed build message: its kind, line, column, text and source file. Each
 * wrapper class implements it over a different underlying message type.
 */
package com.zt.jrebel.android.studio.compat;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface GradleOutputMessage {
    public static enum OutputMessageKind {
        /**
         * Each kind carries a fixed integer category, returned by getMessageCategory. The wrappers
         * use UNKNOWN for any source kind they do not map.
         */
        INFO(3), WARNING(5), ERROR(4), STATISTICS(2), SIMPLE(1), UNKNOWN(0);

        private int myCategory;

        OutputMessageKind(int category) {
            this.myCategory = category;
        }

        public int getMessageCategory() {
            return this.myCategory;
        }
    }

    OutputMessageKind getKind();

    int getLineNumber();

    int getColumn();

    String getText();

    VirtualFile getFile(Project project);
}
