package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.WindowManager;

import java.awt.Component;

import javax.swing.JFileChooser;

/** Stand-in for IntelliJ IDEA's FileChooser: a Swing file chooser. */
public class FileChooser {
  public static VirtualFile chooseFile(Component parent, FileChooserDescriptor descriptor) {
    JFileChooser chooser = new JFileChooser();
    chooser.setFileSelectionMode(!descriptor.chooseFolders ? JFileChooser.FILES_ONLY
        : descriptor.chooseFiles ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.DIRECTORIES_ONLY);
    return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? new VirtualFile(chooser.getSelectedFile()) : null;
  }

  public static VirtualFile chooseFile(Project project, FileChooserDescriptor descriptor) {
    return chooseFile(WindowManager.getInstance().getFrame(project), descriptor);
  }
}
