/*
 * Shows a borderless, non-modal 0–10 rating survey over a parent window and records the score the
 * user submits. The constructor builds four stacked panels: a title with a close icon, eleven
 * radio buttons, scale captions, and send/never-show links. It then packs the dialog, shapes and
 * positions it, and starts following the parent's moves and resizes. A radio click only stores a
 * pending choice, and a left click on "Send feedback" copies that choice into the rating returned
 * by getRating. Each close path shown calls dispose, which also stops following the parent.
 */
package org.zeroturnaround.jrebel.ide.common.nps;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.commons.lang3.reflect.MethodUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.NPSStartup;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public abstract class NPSNotification extends JDialog {

  /**
   * Keys passed to getIconForID; the title area requests both while the dialog is being built.
   */
  public enum IconID {
    JREBEL_WHITE_THEME_ICON,
    CLOSE_VIEW_ECLIPSE;

  }

  private static final long serialVersionUID = -5102601349134379740L;
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NPSNotification.class);

  private static final Color BACKGROUND_GREEN = new Color(149, 193, 31);
  private static final Color DESCRIPTION_GREEN = new Color(68, 88, 14);
  private static final Color SUBMIT_GREEN = new Color(48, 63, 10);

  /**
   * Owner of the dialog and the source of the move and resize events that reposition it.
   */
  protected final Window parent;
  /**
   * Score of the currently selected radio button, or -1 when none is selected; the close icon
   * resets it.
   */
  private final AtomicInteger selectedRadiobutton = new AtomicInteger(-1);
  /**
   * Submitted score, which stays -1 unless "Send feedback" succeeds.
   */
  private final AtomicInteger selectedRating = new AtomicInteger(-1);

  /**
   * Called from the constructor through createTitleArea, before a subclass's own field
   * initializers have run, so implementations must not rely on subclass instance fields.
   */
  public abstract Icon getIconForID(final IconID iconId);

  /**
   * Returns -1 when the dialog was closed, dismissed via "Don't show again", or not yet submitted,
   * otherwise 0 to 10.
   */
  public int getRating() {
    return selectedRating.get();
  }

  private void makeContent() {
    final GridBagLayout gbLayout = new GridBagLayout();
    this.setLayout(gbLayout);

    final JPanel pane = new JPanel(new GridBagLayout());

    final GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    // Fixed column 0 with a relative row stacks each added panel below the previous one.
    constraints.gridy = -1;
    constraints.weightx = 100;
    constraints.weighty = 100;
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    pane.setOpaque(true);

    pane.add(createTitleArea(), constraints);
    pane.add(createRatingButtonsArea(), constraints);
    pane.add(createGradeDescription(), constraints);
    // Only the bottom panel gets the 8 px bottom inset, because the constraints are copied when
    // each component is added and this is set after the first three.
    constraints.insets = new Insets(0, 0, 8, 0);
    pane.add(createBottomButtonPanel(), constraints);

    setContentPane(pane);
    // Packing first gives real width and height to the rounded shape and to relocateNotification,
    // which both run next.
    pack();

    createWindowShape();
  }

  private void createWindowShape() {
    enableRoundCorners();

    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(final WindowEvent e) {
        // Disposing instead of just hiding ensures the parent listener is removed through the
        // overridden dispose.
        dispose();
      }
    });

    getContentPane().setBackground(BACKGROUND_GREEN);
    setBackground(DESCRIPTION_GREEN);

    relocateNotification();

    // The listener field is initialized before the constructor body runs, so it is already
    // non-null when registered here.
    this.parent.addComponentListener(npsComponentListener);
  }

  // Cached result of the reflective lookup of Window.setShape
  private static final AtomicReference<Boolean> hasRoundCornersMethod = new AtomicReference<Boolean>(null);

  /**
   * A null cache means no lookup has happened yet; after the first call, every instance reuses the
   * result, and any lookup error counts as unsupported.
   */
  private boolean isRoundCornersSupported() {
    if (hasRoundCornersMethod.get() != null) {
      return hasRoundCornersMethod.get().booleanValue();
    }

    boolean hasSetShape = false;
    try {
      Window.class.getMethod("setShape", Shape.class);
      hasSetShape = true;
    } catch (NoSuchMethodException expected) {
      log.debug("Not supported: {}", expected.getMessage());
    } catch (Exception e) {
      log.warn("Method detection failed", e);
    }
    hasRoundCornersMethod.set(hasSetShape);

    return hasSetShape;
  }

  private void enableRoundCorners() {
    if (!isRoundCornersSupported())
      return;

    // The arc size is 5 px over the packed size, so a 400×150 dialog gets a 400×150 rounded
    // rectangle.
    final Shape shape = new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 5, 5);

    try {
      // setShape is called reflectively and only after the lookup found it; if the call fails, the
      // dialog stays rectangular and the error is logged.
      MethodUtils.invokeMethod(this, "setShape", shape);
    } catch (Exception e) {
      log.warn("Unable to use setShape", e);
    }
  }

  /**
   * Runs once during construction, with the same caveat as getIconForID, and again on every parent
   * move or resize.
   */
  protected abstract void relocateNotification();

  public NPSNotification(@NotNull Window parent) {
    // Modeless, so the parent window stays usable while the survey is shown.
    super(parent, Dialog.ModalityType.MODELESS);
    this.parent = parent;
    // Must come before makeContent, because pack makes the dialog displayable, after which
    // decorations can no longer be changed.
    this.setUndecorated(true);
    this.setResizable(false);

    makeContent();
  }

  private JPanel createTitleArea() {
    final JPanel result = new JPanel(new GridBagLayout());
    result.setOpaque(false);

    final GridBagConstraints constraints = new GridBagConstraints();
    // A relative column places the icon, text and close button left to right in row 0.
    constraints.gridx = -1;
    constraints.gridy = 0;
    constraints.weightx = 100;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.insets = new Insets(8, 8, 0, 16);
    constraints.anchor = GridBagConstraints.WEST;
    final JLabel rebelIcon = new JLabel();
    rebelIcon.setIcon(getIconForID(IconID.JREBEL_WHITE_THEME_ICON));
    result.add(rebelIcon, constraints);

    // Extra width is shared 1000:100:1, so the question text takes about 91% of any spare space.
    constraints.weightx = 1000;
    constraints.insets = new Insets(8, 8, 0, 8);
    final JLabel label = new JLabel();
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    label.setForeground(Color.WHITE);
    label.setText("<html>How likely would you be to recommend<br/>JRebel to a friend or colleague?</html>");
    constraints.anchor = GridBagConstraints.CENTER;
    result.add(label, constraints);

    constraints.weightx = 1;
    constraints.anchor = GridBagConstraints.NORTHEAST;
    constraints.insets = new Insets(0, 16, 0, 8);
    final JLabel exitButton = new JLabel(getIconForID(IconID.CLOSE_VIEW_ECLIPSE));
    exitButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    exitButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        // Clearing both values makes getRating report -1 even if a score was selected before
        // closing.
        selectedRadiobutton.set(-1);
        selectedRating.set(-1);
        dispose();
      }
    });
    result.add(exitButton, constraints);

    return result;
  }

  @Override
  public void dispose() {
    super.dispose();
    // Stops relocation callbacks for a dialog that is gone; removing a listener that is not
    // registered has no effect, so repeated dispose calls are harmless.
    this.parent.removeComponentListener(npsComponentListener);
  }

  private JPanel createRatingButtonsArea() {
    final JPanel result = new JPanel(new GridBagLayout());
    result.setOpaque(false);

    final GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.NONE;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.anchor = GridBagConstraints.CENTER;

    final ButtonGroup buttonGroup = new ButtonGroup();
    // Eleven buttons for scores 0 through 10.
    for (int i = 0; i <= 10; i++) {
      // Only the first and last buttons get 16 px of outer side padding, so the row lines up with
      // the captions below.
      switch (i) {
        case 0:
          constraints.insets = new Insets(8, 16, 8, 0);
          break;
        case 10:
          constraints.insets = new Insets(8, 0, 8, 16);
          break;
        default:
          constraints.insets = new Insets(8, 0, 8, 0);
          break;
      }
      // The loop variable cannot be captured by the anonymous listener, so each button keeps its
      // own copy of its score.
      final int buttonRating = i;
      final String title = String.valueOf(buttonRating);

      final JRadioButton radioButton = new JRadioButton(title);

      buttonGroup.add(radioButton);
      // Removing the margin and border keeps the eleven buttons compact enough to fit in one row.
      radioButton.setMargin(null);
      radioButton.setBorder(null);

      radioButton.setOpaque(false);
      // Puts the digit above the radio circle.
      radioButton.setVerticalTextPosition(JLabel.TOP);
      radioButton.setHorizontalTextPosition(JLabel.CENTER);
      radioButton.setForeground(Color.BLACK);
      radioButton.setBackground(Color.WHITE);
      radioButton.setFocusPainted(false);

      radioButton.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          // Changing the selection also fires DESELECTED on the previous button; ignoring it keeps
          // the newly chosen score from being overwritten.
          if (e.getStateChange() != ItemEvent.SELECTED)
            return;

          selectedRadiobutton.set(buttonRating);
        }
      });
      result.add(radioButton, constraints);
    }

    return result;
  }

  private JPanel createGradeDescription() {
    final JPanel result = new JPanel(new GridBagLayout());
    result.setOpaque(false);

    final GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = -1;
    constraints.gridy = 0;
    // Equal weights split the row in half, so with left and right alignment the captions sit under
    // the two ends of the scale.
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;

    final JLabel notLikely = new JLabel("Not likely at all");
    notLikely.setFont(notLikely.getFont().deriveFont(Font.BOLD));
    notLikely.setForeground(DESCRIPTION_GREEN);
    notLikely.setHorizontalAlignment(SwingConstants.LEFT);
    constraints.insets = new Insets(0, 16, 16, 0);
    result.add(notLikely, constraints);

    final JLabel veryLikely = new JLabel("Very likely");
    veryLikely.setFont(veryLikely.getFont().deriveFont(Font.BOLD));
    veryLikely.setHorizontalAlignment(SwingConstants.RIGHT);
    veryLikely.setForeground(DESCRIPTION_GREEN);
    constraints.insets = new Insets(0, 0, 16, 16);
    result.add(veryLikely, constraints);

    return result;
  }

  private JPanel createBottomButtonPanel() {
    final JPanel result = new JPanel(new GridBagLayout());
    result.setOpaque(false);

    final GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.EAST;
    constraints.gridx = -1;
    constraints.gridy = 0;

    final JLabel labelSubmit = new JLabel("Send feedback");
    labelSubmit.setHorizontalAlignment(SwingConstants.CENTER);
    labelSubmit.setVerticalAlignment(SwingConstants.CENTER);
    labelSubmit.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(SUBMIT_GREEN, 1),
        BorderFactory.createEmptyBorder(4, 4, 4, 4)));
    labelSubmit.setForeground(SUBMIT_GREEN);
    labelSubmit.setFont(labelSubmit.getFont().deriveFont(Font.BOLD));
    labelSubmit.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    labelSubmit.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Clicks with another mouse button, or with no score selected, do nothing and leave the
        // dialog open.
        if (e.getButton() == MouseEvent.BUTTON1 && selectedRadiobutton.get() >= 0) {
          selectedRating.set(selectedRadiobutton.get());
          dispose();
        }
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        // Hover feedback, since the label acts as a button.
        labelSubmit.setForeground(Color.BLACK);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        labelSubmit.setForeground(SUBMIT_GREEN);
      }
    });

    constraints.anchor = GridBagConstraints.EAST;
    constraints.insets = new Insets(0, 0, 0, 8);
    result.add(labelSubmit, constraints);

    final JLabel labelNeverShow = new JLabel("Don't show again");
    labelNeverShow.setHorizontalAlignment(SwingConstants.CENTER);
    labelNeverShow.setVerticalAlignment(SwingConstants.CENTER);
    labelNeverShow.setForeground(SUBMIT_GREEN);
    labelNeverShow.setFont(labelNeverShow.getFont().deriveFont(Font.PLAIN));
    labelNeverShow.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    labelNeverShow.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getButton() != MouseEvent.BUTTON1)
          return;

        log.debug("User asked never to see the NPS notification again");

        // Persists the opt-out; the submitted rating remains -1.
        NPSStartup.getPrefNeverShow().setValue(true);
        dispose();
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        labelNeverShow.setForeground(Color.BLACK);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        labelNeverShow.setForeground(SUBMIT_GREEN);
      }
    });
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(0, 8, 0, 0);
    result.add(labelNeverShow, constraints);

    return result;
  }

  /**
   * Keeps the dialog placed relative to the parent; it is registered in createWindowShape and
   * removed in dispose.
   */
  private final ComponentListener npsComponentListener = new ComponentAdapter() {
    @Override
    public void componentMoved(ComponentEvent e) {
      relocateNotification();
    }

    @Override
    public void componentResized(ComponentEvent e) {
      relocateNotification();
    }
  };
}
