package com.intellij.openapi.fileChooser;

/** Stand-in for IntelliJ IDEA's FileChooserDescriptor. */
public class FileChooserDescriptor {
  final boolean chooseFiles;
  final boolean chooseFolders;

  public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars, boolean chooseJarsAsFiles,
                               boolean chooseJarContents, boolean chooseMultiple) {
    this.chooseFiles = chooseFiles || chooseJars || chooseJarsAsFiles;
    this.chooseFolders = chooseFolders;
  }
}
