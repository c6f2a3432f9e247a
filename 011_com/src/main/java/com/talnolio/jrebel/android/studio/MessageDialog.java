/*
 * Shows a modal IDE dialog with an icon, a message, an optional do-not-show-again checkbox and one
 * or two buttons. Each button is mapped to a value of type T, which becomes the dialog's result.
 * MessageDialogBuilder collects the parts, checks the required ones and lays out the Swing panel,
 * and only then calls init, because DialogWrapper.init asks createCenterPanel for the panel built
 * earlier. The default actions are replaced by custom buttons that store their value and dispose
 * the dialog, and callers read getResult afterwards. Package-level static helpers give the
 * anonymous listeners and the builder access to private members.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MessageDialog<T> extends DialogWrapper {

  /**
   * Used as both the minimum and the preferred panel size, in pixels.
   */
  private static final Dimension dialogSize = new Dimension(510, 190);

  static final Logger logger = LoggerFactory.getLogger(MessageDialog.class);

  private final Project project;
  private final DontShowAgainOption option;
  private JPanel panel;
  /**
   * Starts as the builder's default result and is replaced only by a button press; closing the
   * window any other way leaves the default, which may be null.
   */
  private T result;

  private MessageDialog(Project project, IdeModalityType ideModalityType,
                        DontShowAgainOption option, T defaultValue) {
    super(project, true, ideModalityType);
    this.project = project;
    this.option = option;
    this.result = defaultValue;
  }

  @Override
  protected Action[] createActions() {
    return new Action[0];
  }

  @Override
  public int getExitCode() {
    return DialogWrapper.OK_EXIT_CODE;
  }

  private void buildLayout(
      Icon icon,
      String message,
      String positiveLabel, final T valueOnPositive,
      String negativeLabel, final T valueOnNegative
  ) {
    panel = new JPanel();
    panel.setBorder(new EmptyBorder(10, 25, 10, 25));

    JLabel iconLabel = new JLabel();
    iconLabel.setIcon(icon);
    iconLabel.setBorder(new EmptyBorder(10, 10, 10, 10));

    JLabel messageLabel = new JLabel();
    messageLabel.setText(message);
    messageLabel.setVerticalAlignment(SwingConstants.TOP);
    messageLabel.setVerticalTextPosition(SwingConstants.TOP);

    // The box is created even without an option, but it is then neither labelled nor added to the
    // layout.
    final JCheckBox optionBox = new JCheckBox();
    if (option != null) {
      optionBox.setText(option.getCheckboxLabel());
      // Ticked means do not show, so the box starts as the inverse of shouldShow. Each toggle
      // writes the new flag at once, not when the dialog closes.
      optionBox.setSelected(!option.shouldShow());
      optionBox.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          MessageDialog.getOption(MessageDialog.this).setShouldShow(!optionBox.isSelected(), 0);
        }
      });
    }
    JButton positiveButton = new JButton(positiveLabel);
    // Sets the result before disposing, so getResult sees the chosen value; any failure goes to
    // ErrorReporter with the dialog's project.
    positiveButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        logger.debug("Cur thread: {}", Thread.currentThread().getName());
        try {
          MessageDialog.setResult(MessageDialog.this, valueOnPositive);
          MessageDialog.dismissDialog(MessageDialog.this);
        } catch (Exception ex) {
          ErrorReporter.report(MessageDialog.getProject(MessageDialog.this), ex);
        }
      }
    });

    JButton negativeButton = null;
    // A null negative label gives a single-button dialog.
    if (negativeLabel != null) {
      negativeButton = new JButton(negativeLabel);
      negativeButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          logger.debug("Cur thread: {}", Thread.currentThread().getName());
          try {
            MessageDialog.setResult(MessageDialog.this, valueOnNegative);
            MessageDialog.closeDialog(MessageDialog.this);
          } catch (Exception ex) {
            ErrorReporter.report(MessageDialog.getProject(MessageDialog.this), ex);
          }
        }
      });
    }

    GroupLayout groupLayout = new GroupLayout(panel);

    GroupLayout.ParallelGroup hgroup = groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING);
    hgroup.addGroup(groupLayout.createSequentialGroup()
                        .addComponent(iconLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(messageLabel));
    if (option != null) {
      hgroup.addGroup(groupLayout.createSequentialGroup().addComponent(optionBox));
    }

    GroupLayout.SequentialGroup buttonsGroup = groupLayout.createSequentialGroup();
    // With two buttons they share the row and may each grow without limit; with one button, the
    // positive button is centred and capped at 200 pixels wide.
    if (negativeButton != null) {
      buttonsGroup.addComponent(positiveButton, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
      buttonsGroup.addComponent(negativeButton, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
      hgroup.addGroup(buttonsGroup);
    } else {
      // addGroup returns hgroup itself, so the button is added directly to the outer parallel
      // group and buttonsGroup stays empty.
      hgroup.addGroup(buttonsGroup).addComponent(positiveButton, GroupLayout.Alignment.CENTER, GroupLayout.DEFAULT_SIZE,
          GroupLayout.DEFAULT_SIZE, 200);
    }
    groupLayout.setHorizontalGroup(hgroup);

    GroupLayout.SequentialGroup vgroup = groupLayout.createSequentialGroup();
    // The icon's height is capped at 35 pixels while the message may take all remaining height,
    // followed by a fixed 30-pixel gap.
    vgroup.addGroup(
        groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(iconLabel, GroupLayout.DEFAULT_SIZE,
                          GroupLayout.DEFAULT_SIZE, 35)
            .addComponent(messageLabel, GroupLayout.DEFAULT_SIZE,
                          GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
    vgroup.addGap(30);
    if (option != null) {
      vgroup.addGroup(
          groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
              .addComponent(optionBox));
    }
    GroupLayout.ParallelGroup buttons
        = groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING);
    buttons.addComponent(positiveButton);
    if (negativeButton != null) {
      buttons.addComponent(negativeButton);
    }
    vgroup.addGroup(buttons);
    groupLayout.setVerticalGroup(vgroup);

    panel.setMinimumSize(dialogSize);
    panel.setPreferredSize(dialogSize);
    panel.setLayout(groupLayout);
  }

  @Override
  protected JComponent createCenterPanel() {
    return panel;
  }

  public T getResult() {
    return result;
  }

  public static <T> MessageDialogBuilder<T> newBuilder(Project project) {
    return new MessageDialogBuilder<T>(project);
  }

  public static class MessageDialogBuilder<T> {

    private final Project project;

    private Icon icon;
    private String message;
    private String positiveLabel;
    private T positiveResult;
    private String negativeLabel;
    private T negativeResult;
    /**
     * No builder method changes this, so every dialog built here is project-modal.
     */
    private IdeModalityType ideModalityType = IdeModalityType.PROJECT;
    private DontShowAgainOption option = null;
    /**
     * The result reported when no button is pressed.
     */
    private T defaultResult = null;

    private MessageDialogBuilder(Project project) {
      this.project = project;
    }

    public MessageDialogBuilder<T> setIcon(Icon icon) {
      this.icon = icon;
      return this;
    }

    public MessageDialogBuilder<T> setMessage(String message) {
      this.message = message;
      return this;
    }

    public MessageDialogBuilder<T> setOption(DontShowAgainOption option) {
      this.option = option;
      return this;
    }

    public MessageDialogBuilder<T> setPositive(String text, T result) {
      this.positiveLabel = text;
      this.positiveResult = result;
      return this;
    }

    public MessageDialogBuilder<T> setNegative(String text, T result) {
      this.negativeLabel = text;
      this.negativeResult = result;
      return this;
    }

    public MessageDialogBuilder<T> setDefaultResult(T val) {
      this.defaultResult = val;
      return this;
    }

    /**
     * Validates the parts before building the layout: icon, message, positive label and positive
     * result are required, and a negative result is required only when a negative label is set.
     * Any gap throws IllegalArgumentException.
     */
    public MessageDialog<T> build() {
      MessageDialog dialog = new MessageDialog<T>(project, ideModalityType, option, defaultResult);
      if (icon == null) {
        throw new IllegalArgumentException("icon cannot be null");
      }
      if (message == null) {
        throw new IllegalArgumentException("message cannot be null");
      }
      if (positiveLabel == null) {
        throw new IllegalArgumentException("positiveLabel cannot be null");
      }
      if (positiveResult == null) {
        throw new IllegalArgumentException("positiveResult cannot be null");
      }
      if (negativeLabel != null) {
        if (negativeResult == null) {
          throw new IllegalArgumentException("negativeResult cannot be null");
        }
      }
      // The layout must exist before initDialog, since init pulls the panel through
      // createCenterPanel; pack then sizes the window to fit the panel.
      MessageDialog.buildLayoutOf(dialog, icon, message, positiveLabel, positiveResult,
                                       negativeLabel, negativeResult);
      MessageDialog.initDialog(dialog);
      dialog.pack();
      return dialog;
    }

  }

  /**
   * Package-level accessors used by the anonymous listeners and the builder. They take the raw
   * MessageDialog type, so results are stored as Object without type checks.
   */
  static DontShowAgainOption getOption(MessageDialog dialog) {
    return dialog.option;
  }

  static Object setResult(MessageDialog dialog, Object result) {
    dialog.result = result;
    return dialog.result;
  }

  static void dismissDialog(MessageDialog dialog) {
    dialog.dispose();
  }

  static Project getProject(MessageDialog dialog) {
    return dialog.project;
  }

  /**
   * Same effect as dismissDialog; the negative button uses this one.
   */
  static void closeDialog(MessageDialog dialog) {
    dialog.dispose();
  }

  static void buildLayoutOf(MessageDialog dialog, Icon icon, String message, String positiveLabel,
                            Object positiveResult, String negativeLabel, Object negativeResult) {
    dialog.buildLayout(icon, message, positiveLabel, positiveResult, negativeLabel, negativeResult);
  }

  static void initDialog(MessageDialog dialog) {
    dialog.init();
  }

}
