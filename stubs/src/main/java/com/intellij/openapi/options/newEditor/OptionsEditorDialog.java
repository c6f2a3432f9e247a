package com.intellij.openapi.options.newEditor;

import com.intellij.openapi.options.ConfigurableGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;

import javax.swing.JDialog;

/** Stand-in for IntelliJ IDEA's Settings dialog: one page at a time, chosen through its OptionsEditor. */
public class OptionsEditorDialog extends JDialog {
  private final OptionsEditor editor = new OptionsEditor();

  public OptionsEditorDialog(Project project, ConfigurableGroup[] groups, String preselectedDisplayName) {
    super(WindowManager.getInstance().getFrame(project), "Settings", true);
    setContentPane(editor);
    setSize(700, 500);
  }

  public Object getData(String dataId) {
    return OptionsEditor.KEY.getName().equals(dataId) ? editor : null;
  }
}
