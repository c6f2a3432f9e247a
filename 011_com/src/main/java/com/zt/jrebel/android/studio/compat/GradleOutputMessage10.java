/*
 * Adapts a GradleMessage to the GradleOutputMessage interface. The kind is translated constant by
 * constant, while line, column and text pass straight through. The source file is resolved from
 * the message's source path on each getFile call, and nothing is cached between calls.
 */
package com.zt.jrebel.android.studio.compat;

import com.android.ide.common.blame.output.GradleMessage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

public class GradleOutputMessage10 implements GradleOutputMessage {
    private GradleMessage wrapped;

    public GradleOutputMessage10(GradleMessage wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public OutputMessageKind getKind() {
        // Matches on constant names. Any kind other than the five listed falls through to UNKNOWN.
        switch (wrapped.getKind()) {
            case ERROR:
                return OutputMessageKind.ERROR;
            case WARNING:
                return OutputMessageKind.WARNING;
            case INFO:
                return OutputMessageKind.INFO;
            case STATISTICS:
                return OutputMessageKind.STATISTICS;
            case SIMPLE:
                return OutputMessageKind.SIMPLE;
            default:
                return OutputMessageKind.UNKNOWN;
        }
    }

    @Override
    public int getLineNumber() {
        return wrapped.getLineNumber();
    }

    @Override
    public int getColumn() {
        return wrapped.getColumn();
    }

    @Override
    public String getText() {
        return wrapped.getText();
    }

    @Override
    public VirtualFile getFile(Project project) {
        return findFileFrom(wrapped, project);
    }

    /**
     * Returns null when the message has no source path. Otherwise it looks the path up in the
     * virtual file system with refresh allowed, which can still yield null if no such file exists.
     */
    private static VirtualFile findFileFrom(GradleMessage msg, Project project) {
        String path = msg.getSourcePath();
        if (path != null) {
            return VfsUtil.findFileByIoFile(new File(path), true);
        }
        return null;
    }
}
