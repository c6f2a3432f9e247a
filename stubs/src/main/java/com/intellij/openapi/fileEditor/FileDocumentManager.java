package com.intellij.openapi.fileEditor;

/** Stand-in for IntelliJ IDEA's FileDocumentManager: the stand-in edits files on disk directly, so all is saved. */
public class FileDocumentManager {
  private static final FileDocumentManager INSTANCE = new FileDocumentManager();

  public static FileDocumentManager getInstance() {
    return INSTANCE;
  }

  public void saveAllDocuments() {
  }
}
