package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for IntelliJ IDEA's FileEditorManager: keeps the list of files opened in the (absent) editor. */
public class FileEditorManager {
  private final Set<VirtualFile> open = new LinkedHashSet<VirtualFile>();

  public FileEditorManager(Project project) {
  }

  public static FileEditorManager getInstance(Project project) {
    return project.getService(FileEditorManager.class);
  }

  public synchronized void openFile(VirtualFile file, boolean focusEditor) {
    open.add(file);
  }

  public synchronized VirtualFile[] getOpenFiles() {
    return open.toArray(new VirtualFile[0]);
  }
}
