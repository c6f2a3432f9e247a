/*
 * IDE-wide modal dialog without buttons that shows one caller-supplied component, at least 440x74,
 * and is closed from code with dismiss(). getExitCode reports OK however the dialog ended.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class SimpleMessageDialog extends DialogWrapper {

  private JComponent panel;

  public SimpleMessageDialog(Project project, JComponent uiDuringReload2) {
    super(project, true, IdeModalityType.IDE);
    // The panel must exist before init(), which asks createCenterPanel for it.
    initContent(uiDuringReload2, new Dimension(440, 74));
  }

  private void initContent(JComponent component, Dimension dimension) {
    panel = new JPanel();
    panel.setMinimumSize(dimension);
    panel.add(component);
    panel.setLayout(new GridLayout());
    init();
    refreshSize();
  }

  @Override
  protected JComponent createCenterPanel() {
    return panel;
  }

  public void refreshSize() {
    // Packs only when visible, so the call made during construction has no effect.
    if (isVisible()) {
      pack();
    }
  }

  @Override
  public int getExitCode() {
    return OK_EXIT_CODE;
  }

  public void dismiss() {
    dispose();
  }

  @Override
  protected Action[] createActions() {
    return new Action[0];
  }
}
