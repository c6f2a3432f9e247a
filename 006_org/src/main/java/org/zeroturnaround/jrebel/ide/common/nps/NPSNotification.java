/*
 * Shows a borderless, non-modal dialog beside a parent window that asks for a 0–10 recommendation
 * score. The constructor builds four stacked panels, packs them, clips the window to a rounded
 * shape when Window.setShape exists, and positions it through the subclass's relocateNotification.
 * That method runs again on every move or resize of the parent until dispose removes the listener.
 * Radio buttons record a pending choice in selectedRadiobutton, and only a left click on "Send
 * feedback" with a choice made copies it into selectedRating before closing.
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

/**
 * Subclasses supply getIconForID and relocateNotification; both are called from this constructor,
 * so they run before any subclass fields are initialised and must not depend on them.
 */
public abstract class NPSNotification extends JDialog {

  private static final long serialVersionUID = -5102601349134379740L;

  /**
   * Keys passed to getIconForID: the header logo and the close button image.
   */
  public static enum IconID {
    JREBEL_WHITE_THEME_ICON, CLOSE_VIEW_ECLIPSE,
  }

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NPSNotification.class);
  private static final Color BACKGROUND_GREEN = new Color(149, 193, 31);
  private static final Color DESCRIPTION_GREEN = new Color(68, 88, 14);
  private static final Color SUBMIT_GREEN = new Color(48, 63, 10);

  /**
   * Window that owns the dialog and that the dialog follows; its component listener is added in
   * createWindowShape and removed in dispose.
   */
  protected final Window parent;

  /**
   * Score 0–10 of the currently selected radio button, or -1 when none is selected or the close
   * icon was used.
   */
  private final AtomicInteger selectedRadiobutton = new AtomicInteger(-1);
  /**
   * Value reported by getRating; it leaves -1 only when Send feedback is clicked with a score
   * chosen, and the close icon resets it to -1.
   */
  private final AtomicInteger selectedRating = new AtomicInteger(-1);

  /**
   * Keeps the dialog aligned to the parent by recomputing its position on every parent move or
   * resize.
   */
  private final ComponentListener npsComponentListener = new ComponentAdapter() {

    public void componentMoved(java.awt.event.ComponentEvent e) {
      relocateNotification();
    };

    public void componentResized(java.awt.event.ComponentEvent e) {
      relocateNotification();
    };
  };

  public NPSNotification(@NotNull Window parent) {
    // MODELESS lets the user keep working in the parent window while the dialog is open.
    super(parent, Dialog.ModalityType.MODELESS);
    this.parent = parent;
    // With no title bar or frame, the only ways out are the custom close icon, Send feedback and
    // Don't show again; AWT requires this to be set before the dialog becomes displayable.
    this.setUndecorated(true);
    this.setResizable(false);

    makeContent();
  }

  public abstract Icon getIconForID(IconID id);

  /**
   * Returns users most recent rating of JRebel. This will return some sensible value only after the notification dialog is
   * disposed.
   * 
   * @return rating
   */
  public int getRating() {
    return selectedRating.get();
  }

  /**
   * Constructs GUI
   */
  private void makeContent() {
    // gridx 0 with gridy RELATIVE (-1) puts each added panel on the row below the previous one, so
    // title, ratings, labels and buttons land in rows 0 to 3 in the order they are added.
    final JPanel pane = new JPanel(new GridBagLayout());
    GridBagConstraints gi = new GridBagConstraints();
    gi.gridx = 0;
    gi.gridy = -1;
    gi.weightx = 100;
    gi.weighty = 100;
    gi.anchor = GridBagConstraints.CENTER;
    gi.fill = GridBagConstraints.HORIZONTAL;

    pane.setOpaque(true);
    pane.add(createTitleArea(), gi);
    pane.add(createRatingButtonsArea(), gi);
    pane.add(createGradeDescription(), gi);
    // Set only after the first three adds, so the bottom button row alone gets the 8 pixel bottom
    // margin.
    gi.insets = new Insets(0, 0, 8, 0);
    pane.add(createBottomButtonPanel(), gi);

    setContentPane(pane);

    // pack must come before createWindowShape, which reads the packed width and height to build
    // the rounded outline and to position the dialog.
    pack();

    createWindowShape();
  }

  private void createWindowShape() {
    enableRoundCorners();
    // On a JDialog this sets the content pane's layout; with no manager, the bounds pack just
    // computed stay fixed.
    setLayout(null);

    addWindowListener(new WindowAdapter() {

      @Override
      public void windowClosing(WindowEvent windowEvent) {
        // A system close request also goes through the overridden dispose, so the parent listener
        // is removed on this path too.
        dispose();
      }
    });

    getContentPane().setBackground(BACKGROUND_GREEN);
    setBackground(DESCRIPTION_GREEN);

    // Positions the dialog once now; later positions come from the listener registered next.
    relocateNotification();

    // Register window location listener
    parent.addComponentListener(npsComponentListener);
  }

  /**
   * Static cache shared by all instances: null means not yet checked, otherwise it holds whether
   * Window.setShape exists on the running JVM.
   */
  private static final AtomicReference<Boolean> hasRoundCornersMethod = new AtomicReference<Boolean>(null);

  /**
   * Looks up setShape by reflection only on the first call and stores the answer; a missing method
   * is logged at debug level and other lookup failures at warn, and both count as unsupported.
   */
  private boolean isRoundCornersSupported() {
    if (hasRoundCornersMethod.get() != null) {
      return hasRoundCornersMethod.get();
    }
    boolean hasSetShape = false;
    try {
      Window.class.getMethod("setShape", Shape.class);
      hasSetShape = true;
    } catch (NoSuchMethodException e) {
      // expected
      log.debug("Not supported: {}", e.getMessage());
    } catch (Exception e) {
      log.warn("Method detection failed", e);
    }
    hasRoundCornersMethod.set(hasSetShape);
    return hasSetShape;
  }

  private void enableRoundCorners() {
    if (!isRoundCornersSupported()) {
      return;
    }
    final int radius = 5;
    // Built from the packed size, so a 300x120 dialog gets a 300x120 rectangle whose corner arcs
    // have width and height 5.
    final Shape shape = new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), radius, radius);
    try {
      // Called reflectively because setShape may be absent; on any failure the error is logged and
      // the dialog stays rectangular.
      MethodUtils.invokeMethod(this, "setShape", shape);
    } catch (Exception e) {
      log.warn("Unable to use setShape", e);
    }
  }

  /**
   * Repositions notification dialog according to the position of the window.
   */
  protected abstract void relocateNotification();

  /**
   * Creates headline area of dialog window.
   * 
   * @return headline area
   */
  private JPanel createTitleArea() {
    final JPanel result = new JPanel(new GridBagLayout());
    result.setOpaque(false);
    GridBagConstraints gi = new GridBagConstraints();
    // gridx RELATIVE with a fixed gridy places the logo, the question text and the close icon left
    // to right in one row.
    gi.gridx = -1;
    gi.gridy = 0;
    gi.weightx = 100;
    gi.fill = GridBagConstraints.BOTH;
    gi.insets = new Insets(8, 8, 0, 16);
    gi.anchor = GridBagConstraints.WEST;

    final JLabel rebelIcon = new JLabel();
    rebelIcon.setIcon(getIconForID(IconID.JREBEL_WHITE_THEME_ICON));

    result.add(rebelIcon, gi);
    // A weight of 1000, against 100 for the logo and 1 for the close icon, gives the question
    // label nearly all of the extra width.
    gi.weightx = 1000;
    gi.insets = new Insets(8, 8, 0, 8);

    JLabel label = new JLabel();
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    label.setForeground(Color.WHITE);
    label.setText("<html>How likely would you be to recommend<br/>JRebel to a friend or colleague?</html>");

    gi.anchor = GridBagConstraints.CENTER;

    result.add(label, gi);
    gi.weightx = 1;
    gi.anchor = GridBagConstraints.NORTHEAST;
    gi.insets = new Insets(0, 16, 0, 8);

    // A plain label acts as the close button through its mouse listener.
    final JLabel exitButton = new JLabel(getIconForID(IconID.CLOSE_VIEW_ECLIPSE));

    exitButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    exitButton.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(MouseEvent e) {
        // Clears both values so that a dismissed dialog reports -1 from getRating even if a score
        // had been selected.
        selectedRadiobutton.set(-1);
        selectedRating.set(-1);
        dispose();
      }

    });
    result.add(exitButton, gi);

    return result;
  }

  /**
   * Every exit path (close icon, send, don't show again, window closing) ends here, and detaching
   * the parent listener stops relocateNotification from running after the dialog is gone.
   */
  @Override
  public void dispose() {
    super.dispose();
    // De-register listener
    parent.removeComponentListener(npsComponentListener);
  }

  /**
   * Creates radiobutton panel.
   */
  private JPanel createRatingButtonsArea() {
    JPanel result = new JPanel(new GridBagLayout());
    result.setOpaque(false);
    GridBagConstraints gi = new GridBagConstraints();
    gi.gridy = 0;
    gi.fill = GridBagConstraints.NONE;
    gi.weightx = 1;
    gi.weighty = 1;
    gi.anchor = GridBagConstraints.CENTER;

    final ButtonGroup buttonGroup = new ButtonGroup();
    // Eleven buttons for scores 0 through 10 in one row; only the two end buttons get a 16 pixel
    // outer margin.
    for (int i = 0; i <= 10; i++) {

      switch (i) {
      case 0:
        gi.insets = new Insets(8, 16, 8, 0);
        break;
      case 10:
        gi.insets = new Insets(8, 0, 8, 16);
        break;
      default:
        gi.insets = new Insets(8, 0, 8, 0);
        break;
      }

      // Final copy of the loop index, captured by the listener below.
      final int buttonRating = i;
      final JRadioButton rb = new JRadioButton(String.valueOf(buttonRating));
      // The group keeps at most one score selected at a time.
      buttonGroup.add(rb);

      rb.setMargin(null);
      rb.setBorder(null);
      rb.setOpaque(false);
      // Text goes above and centred, so each number sits over its radio circle.
      rb.setVerticalTextPosition(SwingConstants.TOP);
      rb.setHorizontalTextPosition(SwingConstants.CENTER);
      rb.setForeground(Color.BLACK);
      rb.setBackground(Color.WHITE);
      rb.setFocusPainted(false);
      rb.addItemListener(new ItemListener() {

        @Override
        public void itemStateChanged(ItemEvent e) {
          // Only the button that becomes selected updates selectedRadiobutton; the deselect event
          // of the previously chosen button is ignored.
          if (e.getStateChange() != ItemEvent.SELECTED) {
            return;
          }

          selectedRadiobutton.set(buttonRating);
        }

      });
      result.add(rb, gi);
    }
    return result;
  }

  /**
   * Creates label panel with grade descriptions
   */
  private JPanel createGradeDescription() {
    JPanel result = new JPanel(new GridBagLayout());
    result.setOpaque(false);
    GridBagConstraints gi = new GridBagConstraints();
    gi.gridx = -1;
    gi.gridy = 0;
    // Both labels have weight 1 and fill horizontally, splitting the width so the left- and
    // right-aligned texts sit under the two ends of the score row.
    gi.weightx = 1;
    gi.fill = GridBagConstraints.HORIZONTAL;

    JLabel notLikely = new JLabel("Not likely at all");
    notLikely.setFont(notLikely.getFont().deriveFont(Font.BOLD));
    notLikely.setForeground(DESCRIPTION_GREEN);
    notLikely.setHorizontalAlignment(SwingConstants.LEFT);
    gi.insets = new Insets(0, 16, 16, 0);
    result.add(notLikely, gi);

    JLabel veryLikely = new JLabel("Very likely");
    veryLikely.setFont(veryLikely.getFont().deriveFont(Font.BOLD));
    veryLikely.setHorizontalAlignment(SwingConstants.RIGHT);
    veryLikely.setForeground(DESCRIPTION_GREEN);
    gi.insets = new Insets(0, 0, 16, 16);
    result.add(veryLikely, gi);

    return result;
  }

  /**
   * Creates panel with submit and "never show again" button
   */
  private JPanel createBottomButtonPanel() {
    JPanel result = new JPanel(new GridBagLayout());
    result.setOpaque(false);
    GridBagConstraints gi = new GridBagConstraints();
    gi.fill = GridBagConstraints.BOTH;
    gi.anchor = GridBagConstraints.EAST;
    gi.gridx = -1;
    gi.gridy = 0;

    JLabel sendLabel = new JLabel("Send feedback");
    sendLabel.setHorizontalAlignment(SwingConstants.CENTER);
    sendLabel.setVerticalAlignment(SwingConstants.CENTER);
    sendLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(SUBMIT_GREEN, 1), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
    sendLabel.setForeground(SUBMIT_GREEN);
    sendLabel.setFont(sendLabel.getFont().deriveFont(Font.BOLD));
    sendLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    sendLabel.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(MouseEvent e) {
        // Non-left clicks and clicks before any score is picked are ignored and the dialog stays
        // open; for example, choosing 8 and left-clicking sets the rating to 8 and closes.
        if (e.getButton() != MouseEvent.BUTTON1 || selectedRadiobutton.get() < 0) {
          return;
        }
        selectedRating.set(selectedRadiobutton.get());
        dispose();
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        // Hover feedback: the text is black while the pointer is over it and returns to
        // SUBMIT_GREEN on exit.
        sendLabel.setForeground(Color.BLACK);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        sendLabel.setForeground(SUBMIT_GREEN);
      }

    });

    gi.anchor = GridBagConstraints.EAST;
    gi.insets = new Insets(0, 0, 0, 8);
    result.add(sendLabel, gi);

    final JLabel labelNeverShow = new JLabel("Don't show again");
    labelNeverShow.setHorizontalAlignment(SwingConstants.CENTER);
    labelNeverShow.setVerticalAlignment(SwingConstants.CENTER);
    labelNeverShow.setForeground(SUBMIT_GREEN);
    labelNeverShow.setFont(labelNeverShow.getFont().deriveFont(Font.PLAIN));
    labelNeverShow.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    labelNeverShow.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getButton() != MouseEvent.BUTTON1) {
          return;
        }
        log.debug("User asked never to see the NPS notification again");
        // Stores the opt-out in the NPS preferences; selectedRating is left unchanged.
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

    // Added second in the same row, so it sits right of Send feedback, with a 16 pixel gap from
    // the two 8 pixel insets.
    gi.anchor = GridBagConstraints.WEST;
    gi.insets = new Insets(0, 8, 0, 0);
    result.add(labelNeverShow, gi);

    return result;
  }

}
