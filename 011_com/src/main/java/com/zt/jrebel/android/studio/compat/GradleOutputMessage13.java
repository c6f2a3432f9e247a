/*
 * Adapts a blame Message to GradleOutputMessage, mapping its kind by constant name and passing
 * line, column and text through. File resolution reads only the first source position. A concrete
 * file on disk is looked up in the virtual file system. A position with only a description has
 * that description treated as a Gradle project path, which is resolved to the matching module's
 * build file by scanning the project's modules.
 */
package com.zt.jrebel.android.studio.compat;

import com.android.ide.common.blame.Message;
import com.android.ide.common.blame.SourceFile;
import com.android.ide.common.blame.SourceFilePosition;
import com.android.tools.idea.gradle.parser.GradleBuildFile;
import com.android.tools.idea.gradle.util.GradleUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

public class GradleOutputMessage13 implements GradleOutputMessage {
    private Message wrapped;

    public GradleOutputMessage13(Message wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public OutputMessageKind getKind() {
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

    private static VirtualFile findFileFrom(Message msg, Project project) {
        // Only the first position is consulted. The message must carry at least one, because
        // get(0) on an empty list throws.
        SourceFilePosition position = msg.getSourceFilePositions().get(0);
        SourceFile sourceFile = position.getFile();
        File file;
        // A real file takes priority over the description. The description is only used when no
        // file is set.
        if (sourceFile.getSourceFile() != null) {
            file = sourceFile.getSourceFile();
            return VfsUtil.findFileByIoFile(file, true);
        }
        else if (sourceFile.getDescription() != null) {
            // For example, a description of ":app" selects the module whose Gradle path is ":app",
            // and that module's build file is returned.
            String buildFileGradlePath = sourceFile.getDescription();
            Module buildFileModule = findModuleByGradlePath(project, buildFileGradlePath);
            if (buildFileModule != null) {
                GradleBuildFile buildFile = GradleBuildFile.get(buildFileModule);
                if (buildFile != null) {
                    VirtualFile buildFileVirtual = buildFile.getFile();
                    return buildFileVirtual;
                }
            }
        }
        // Reached when neither file nor description is set, when no module matches, or when the
        // matching module has no build file.
        return null;
    }

    /**
     * Scans the modules linearly and returns the first one whose Gradle path equals the given one,
     * or null if none does. A module reporting a null Gradle path never matches, because equals
     * returns false for null.
     */
    private static Module findModuleByGradlePath(Project project, String gradlePath) {
        for (Module module : ModuleManager.getInstance(project).getModules()) {
            if (gradlePath.equals(GradleUtil.getGradlePath(module))) {
                return module;
            }
        }
        return null;
    }
}
