/*
 * Wraps a given component in a modal IDE dialog without buttons. The component sits in a
 * GridLayout panel at least 440 by 74 so it fills the dialog, and the dialog reports the OK exit
 * code however it is closed.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ComponentDialog extends DialogWrapper {
  private JComponent content;

  public ComponentDialog(Project project, JComponent content) {
    super(project, true, IdeModalityType.IDE);
    setupContent(content, new Dimension(440, 74));
  }

  private void setupContent(JComponent content, Dimension minSize) {
    this.content = new JPanel();
    this.content.setMinimumSize(minSize);
    this.content.add(content);
    this.content.setLayout(new GridLayout());
    // init must follow the content setup because DialogWrapper.init calls createCenterPanel;
    // resize packs only a dialog that is already visible.
    init();
    resize();
  }

  @Override
  protected JComponent createCenterPanel() {
    return content;
  }

  public void resize() {
    if (isVisible()) {
      pack();
    }
  }

  public void close() {
    dispose();
  }

  @Override
  protected Action[] createActions() {
    return new Action[0];
  }

  @Override
  public int getExitCode() {
    return DialogWrapper.OK_EXIT_CODE;
  }
}
