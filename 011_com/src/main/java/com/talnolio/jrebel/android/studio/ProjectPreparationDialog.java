/*
 * Non-modal notice shown while a project is being prepared, reporting user actions to a
 * DialogListener. The "Got it" button reports onReady with the checkbox state, onGotIt reports
 * onClosed with ANOTHER_DIALOG, and closing the window any other way reports onClosed with X. Both
 * explicit paths close with the OK code, which the window listener uses to avoid reporting them a
 * second time. show() reports onShown once the window has been shown.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.util.ui.JBUI;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectPreparationDialog extends DialogWrapper {

  private static final Logger LOG = LoggerFactory.getLogger(ProjectPreparationDialog.class);
  private final DialogListener listener;
  private JPanel panel;
  private JCheckBox startCheckBox;

  @SuppressWarnings("unchecked")
  public ProjectPreparationDialog(Project project, DialogListener listener) {
    // Modeless and not usable as a parent, so the IDE stays usable while preparation runs.
    super(project, false, IdeModalityType.MODELESS);
    this.listener = listener;

    setTitle("JRebel for Android");

    panel = createPanel();
    // The same 440x194 size is set as preferred, minimum and dialog size so the layout does not
    // shrink it.
    Dimension dimension = new Dimension(440, 194);
    panel.setPreferredSize(dimension);
    panel.setMinimumSize(dimension);
    setSize(dimension.width, dimension.height);
    init();
    // The dialog is not visible yet, so this pack step is skipped here.
    refreshSize();
  }

  private JPanel createPanel()
  {
    JPanel panel = new JPanel();

    GroupLayout panelLayout = new GroupLayout(panel);
    panel.setLayout(panelLayout);

    panel.setBorder(JBUI.Borders.empty(10, 25));
    JLabel headerField = createLabel("<html>" + "JRebel for Android is getting ready" + "</html>", Font.BOLD, 16);
    JLabel descriptionField = createLabel("<html>" + "We are preparing the project files to work faster with JRebel for Android. This might take some time. This is done only once." + "</html>", Font.PLAIN, 14);

    startCheckBox = new JCheckBox();
    startCheckBox.setText("Start as soon as ready");
    startCheckBox.setSelected(true);

    JButton button = new JButton("Got it");
    button.addActionListener(this::onButtonClicked);

    // getWindow() can be used here because the DialogWrapper super constructor has already created
    // the window.
    getWindow().addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        // Any close not done through close(OK_EXIT_CODE), such as the title-bar X, counts as
        // closing from X.
        if (getExitCode() != OK_EXIT_CODE) {
          getListener(ProjectPreparationDialog.this).onClosed(isStartSelected(ProjectPreparationDialog.this).isSelected(), CloseReason.X);
        }
      }
    });

    panelLayout.setVerticalGroup(
        panelLayout.createSequentialGroup()
            .addGap(20)
            .addComponent(headerField)
            .addGap(20)
            .addComponent(descriptionField)
            .addGap(30)
            .addGroup(
                panelLayout.createParallelGroup()
                    .addComponent(startCheckBox, GroupLayout.Alignment.CENTER)
                    .addComponent(button, GroupLayout.Alignment.CENTER)
            )
            .addGap(5)
    );

    // The unbounded preferred gap pushes the checkbox to the left edge and the button to the right
    // edge of the row.
    panelLayout.setHorizontalGroup(
        panelLayout.createParallelGroup()
            .addGap(20)
            .addComponent(headerField)
            .addComponent(descriptionField)
            .addGap(20)
            .addGroup(
                panelLayout.createSequentialGroup()
                    .addComponent(startCheckBox)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, 0, Short.MAX_VALUE)
                    .addComponent(button)
            )
    );

    return panel;
  }

  public void refreshSize() {
    if (isVisible()) {
      pack();
    }
  }

  public void onGotIt() {
    // Reports before closing; close then sets the OK code, so the window listener stays silent.
    listener.onClosed(startCheckBox.isSelected(), CloseReason.ANOTHER_DIALOG);
    close(OK_EXIT_CODE);
  }

  public void show() {
    super.show();
    listener.onShown();
  }

  protected JComponent createCenterPanel() {
    return panel;
  }

  @Override
  protected Action[] createActions() {
    return new Action[0];
  }

  /**
   * Keeps the default label font family and changes only its style and size.
   */
  private JLabel createLabel(String label, int style, int fontSize) {
    final JLabel l = new JLabel(label);
    final Font originalFont = l.getFont();
    l.setFont(new Font(originalFont.getName(), style, fontSize));
    return l;
  }

  /**
   * Bound to the button; the button triggers onReady, not onGotIt.
   */
  private void onButtonClicked(ActionEvent x) {
    listener.onReady(startCheckBox.isSelected());
    close(OK_EXIT_CODE);
  }

  static JCheckBox isStartSelected(ProjectPreparationDialog x) {
    return x.startCheckBox;
  }

  static DialogListener getListener(ProjectPreparationDialog x) {
    return x.listener;
  }

  public interface DialogListener {
    void onShown();

    void onReady(boolean checked);

    void onClosed(boolean checked, CloseReason reason);
  }

  /**
   * Listener that ignores every event, for callers that need none.
   */
  public static class NoOpDialogListener implements DialogListener {

    @Override
    public void onShown() {
    }

    @Override
    public void onReady(boolean checked) {
    }

    @Override
    public void onClosed(boolean checked, CloseReason reason) {
    }
  }

  public enum CloseReason {
    ANOTHER_DIALOG("Closed by another dialog"),
    X("Closed from X");

    public final String text;

    CloseReason(String text) {
      this.text = text;
    }
  }
}
