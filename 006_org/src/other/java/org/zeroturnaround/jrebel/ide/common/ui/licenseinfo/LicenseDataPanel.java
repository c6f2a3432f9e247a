/*
 * Swing panel that shows the current license state: a validity line, type, source, licensee and
 * expiry in a GridBag grid, plus a link to activate or change the license. Each refresh starts a
 * daemon thread running doBusiness, which reads the last status from Watcher off the event thread
 * and pushes the UI changes onto it through SwingUtils calls. The static CURRENT_EXECUTING
 * reference allows one loader thread at a time across all instances. A Watcher listener registered
 * in the constructor triggers refresh on license changes until dispose removes it.
 */
package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import static org.zeroturnaround.common.util.HtmlUtils.fat;
import static org.zeroturnaround.common.util.HtmlUtils.html;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.offline.LicServerPanel;
import org.zeroturnaround.jrebel.ide.common.utils.Icons;
import org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public final class LicenseDataPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  /**
   * VALID_ICON marks the VALID line; ERROR_ICON marks expired, invalid or error lines.
   */
  public static final Icon VALID_ICON = Icons.getIcon("errorsOK");
  public static final Icon ERROR_ICON = Icons.getIcon("errorsFound");

  /**
   * Holds the thread now loading data, shared by all panels. refresh starts its thread only when
   * this is null, and doBusiness clears it only if it still holds the current thread, so a refresh
   * asked for during a running load is dropped, not queued.
   */
  public static final AtomicReference<Thread> CURRENT_EXECUTING = new AtomicReference<Thread>();

  private final GridBagLayout gbl = new GridBagLayout();
  /**
   * Constraints are set on gbl, the grid's own layout, so the two must stay paired; rows are
   * placed by add_SwingSafe and addEndRow_SwingSafe.
   */
  private final JPanel grid = new JPanel(gbl);

  /**
   * Holds the activate or change-license link at the EAST edge; it is emptied at the start of each
   * load.
   */
  private final JPanel rightPanel = new JPanel(new FlowLayout());

  /**
   * The listener only hands refresh to SwingUtils.safeSwingOperation; refresh itself just spawns
   * the loader thread.
   */
  private final Watcher.Listener licenseListener = new Watcher.Listener() {
    public void licenseStatusChanged(LicensingStatus status) {
      SwingUtils.safeSwingOperation(new Runnable() {
        public void run() {
          refresh();
        }
      });
    }
  };

  /**
   * Volatile because the loader thread and link handlers read it while setController may run on
   * another thread; when null, activate clicks do nothing.
   */
  private volatile LicenseDataPanelController controller;

  private final static Log log = JRebelClientAdapter.getInstance().getLogger(LicenseDataPanel.class);

  /** Sets panel controller. */
  public void setController(LicenseDataPanelController controller) {
    this.controller = controller;
  }

  /** @return current panel controller. */
  public LicenseDataPanelController getController() {
    return controller;
  }

  /** Creates the panel, starts loading license data and listens for license changes. */
  public LicenseDataPanel() {
    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    refresh();
    Watcher.listenForLicenseChange(licenseListener);
  }

  /**
   * Must be called when the panel is discarded; otherwise the listener stays registered and keeps
   * triggering refreshes for this panel.
   */
  public void dispose() {
    Watcher.removeLicenseChangeListener(licenseListener);
  }

  /** Initializes information in {@link LicenseDataPanel}. */
  final void refresh() {
    // A new thread object is built on every call but started only if no other load is running; the
    // daemon flag keeps it from holding the JVM open.
    final Thread t = new Thread(new Runnable() {
      public void run() {
        doBusiness();
      }
    }, "rebel-LicenseDataPanelThread");
    t.setDaemon(true);
    if (CURRENT_EXECUTING.compareAndSet(null, t)) {
      t.start();
    }
  }

  /**
   * Runs on the loader thread: first swaps the content for a progress label and empties grid and
   * rightPanel, then reads the status and rebuilds the panel in one of three shapes: a
   * pending-activation message, the detail grid for a valid license type, or a not-activated line
   * with an activate link.
   */
  final void doBusiness() {
    try {
      SwingUtils.safeSwingOperationBlocking(new Runnable() {
        public void run() {
          removeAll();

          setLayout(new BorderLayout());
          final ImageIcon imgIcon = Icons.getAnimatedIcon("progressicon.gif");
          final JLabel indicator = new JLabel("Acquiring license data...", imgIcon, SwingConstants.CENTER);
          // Setting the observer lets the animated GIF repaint the label frame by frame.
          imgIcon.setImageObserver(indicator);
          add(indicator, BorderLayout.CENTER);

          revalidate();
          grid.removeAll();
          rightPanel.removeAll();

          repaint();
        }
      });

      // Read off the event thread; every later branch works from this one status object.
      final LicensingStatus status = Watcher.getLastLicensingStatus();
      // A pending activation shows only its message and the link; the early return still runs the
      // finally, so a later refresh can start.
      if (status.hasActivationStatus() && status.getActivationStatus().isPending()) {
        log.debug("Detected pending state [" + status.getActivationStatus().getMessage() + ']');
        setCenterAndActivateLabel_SwingSafe(status.getActivationStatus().getMessage().getText(), status.hasLicense());
        return;
      }
      // Removes the progress label before the grid goes in WEST.
      safeRemoveAll();

      safeAdd(grid, BorderLayout.WEST);

      if (status.hasValidLicenseType()) {
        safeAdd(rightPanel, BorderLayout.EAST);
        // hasLicense picks the link text: true gives "Change license", false "Activate now".
        safeAddToParent(rightPanel, makeActivateLabel(status.hasLicense()));

        String type = LicenseInfoFormatter.translateLicenseType(status.license.getLicenseType());
        String source = LicenseInfoFormatter.translateLicenseSource(status.license.getLicenseSource());

        Calendar validTo = status.license.getValidUntil();

        // Each add_SwingSafe fills one row and returns the next index; for example VALID, type,
        // source and licensee take rows 0 to 3 and the filler row goes in 4.
        int row = 0;
        if (status.isValid()) {
          row = add_SwingSafe(row, html(fat("License: ")), new TextAndIcon(html(fat("VALID")), VALID_ICON));
        }
        else if (status.hasError() && !status.isExpired()) {
          row = add_SwingSafe(row, statusErrorLine(status.errorMessage));
        } else {
          String message = status.isExpired() ? "EXPIRED" : "NOT VALID";
          row = add_SwingSafe(row, html(fat("License: ")), new TextAndIcon(html(fat(message)), ERROR_ICON));
        }
        row = add_SwingSafe(row, html(fat("License type: ")), type);
        row = add_SwingSafe(row, html(fat("License source: ")), source);

        final String registered = status.license.getLicenseeName();

        if(registered != null) {
          row = add_SwingSafe(row, html(fat("Licensed to: ")), registered);
        }

        // Long.MIN_VALUE and Long.MAX_VALUE millis are treated as no real date, so no expiry row
        // is shown; a server license that is not an offline lease also gets none.
        if (validTo != null &&
            validTo.getTimeInMillis() != Long.MIN_VALUE &&
            validTo.getTimeInMillis() != Long.MAX_VALUE)
        {
          if (status.license.isOfflineLease()) {
            final String expiryDate = LicenseUtils.getExpiryDateDisplayStringForOfflineLease(validTo.getTime());
            row = add_SwingSafe(row, html(fat("Offline seat expires: ")), expiryDate);
          }
          else if(!status.hasServerLicense()) {
            final String expiryDate = LicenseUtils.getExpiryDateDisplayStringForDedicatedLicense(validTo.getTime());
            row = add_SwingSafe(row, html(fat("Expires: ")), expiryDate);
          }
        }

        // Placed after the last data row so it takes the leftover space.
        addEndRow_SwingSafe(row);

        // license source 3 is the license server
        if(status.license.getLicenseSource() == 3) {
          // The panel receives the controller value held at this moment, not later changes from
          // setController.
          setBottomComponent_SwingSafe(new LicServerPanel(controller, status));
        }
      }  else {
        // add without a constraint puts this panel in BorderLayout CENTER, beside the empty grid
        // already placed WEST.
        SwingUtils.safeSwingOperationBlocking(new Runnable() {
          public void run() {
            final JPanel panel = new JPanel(new FlowLayout());
            if (status != null && status.hasError()) {
              panel.add(statusError(status.errorMessage));
            } else {
              panel.add(new JLabel("JRebel is not activated. "));
            }
            panel.add(makeActivateLabel(false));
            add(panel);
          }
        });

      }

      // Final relayout once every piece has been added.
      SwingUtils.safeSwingOperation(new Runnable() {
        public void run() {
          revalidate();
          doLayout();
          repaint();
        }
      });
    } finally {
      // Comparing with the current thread means only the thread that claimed the slot releases it,
      // even when a step above throws.
      CURRENT_EXECUTING.compareAndSet(Thread.currentThread(), null);
    }

  }

  /**
   * Builds an HTML label from the description plus the web link's HTML; any link clicked in it
   * opens in the browser asynchronously.
   */
  private JLabel statusError(final LicensingMessage message) {
    JHtmlLabel l = new JHtmlLabel(statusErrorText(message));
    l.addLinkListener(new JHtmlLabel.LinkListener() {
      public void onLinkActivated(final JHtmlLabel label, final String link) {
        WebLink.browseAsync(link);
      }
    });
    return l;
  }

  private String statusErrorText(LicensingMessage message) {
    String error = message.getDescription();
    // Without a web link the text is the bare description.
    if (message.getWebLink() != null) {
      error = error + " " + message.getWebLink().getHtml();
    }
    return error;
  }

  /**
   * Used as a grid cell: bold description with the error icon, then the optional call-to-action
   * and a clickable link, flowed left to right.
   */
  private JComponent statusErrorLine(final LicensingMessage message) {
    final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel.add(_wrap(html(fat(message.getDescription())), ERROR_ICON));
    if (message.getCallToAction() != null) {
      panel.add(new JLabel(message.getCallToAction()));
    }
    if (message.getWebLink() != null) {
      final JHyperLabel webLink = new JHyperLabel(message.getWebLink().getDescription(), message.getWebLink().getLink().toString());
      webLink.addHyperlabelActionListener(new JHyperLabel.HyperLabelActionListener() {
        public void hyperlabelClicked(String s) {
          WebLink.browseAsync(s);
        }
      });
      panel.add(webLink);
    }
    return panel;
  }

  /**
   * Blocks until the panel is empty, so the following safeAdd calls land on a cleared panel.
   */
  private void safeRemoveAll() {
    SwingUtils.safeSwingOperationBlocking(new Runnable() {
      public void run() {
        removeAll();
        revalidate();
        repaint();
      }
    });
  }

  private void safeAddToParent(final JComponent parent, final JComponent child) {
    SwingUtils.safeSwingOperationBlocking(new Runnable() {
      public void run() {
        parent.add(child);
      }
    });
  }

  private void safeAdd(final JComponent compo, final Object layout) {
    SwingUtils.safeSwingOperationBlocking(new Runnable() {
      public void run() {
          add(compo, layout);
      }
    });
  }

  /**
   * Each call builds a new label; the controller is read at click time, so one set after the panel
   * was built still takes effect, and selected panel 0 is always passed.
   */
  private JComponent makeActivateLabel(final boolean alreadyActivated) {
    final JHyperLabel result = new JHyperLabel(alreadyActivated ? "Change license" : "Activate now", new JHyperLabel.HyperLabelActionListener() {
      public void hyperlabelClicked(final String action) {
        final LicenseDataPanelController theController = controller;
        if (theController != null) {
          theController.doOpenActivationDialog(0);
        }
      }
    });
    result.setVerticalAlignment(SwingConstants.TOP);
    return result;
  }

  /**
   * alignLeft chooses left or right alignment; both shown callers pass true.
   */
  private static JComponent _wrap(final String text, final boolean alignLeft) {
    final JLabel label = new JLabel(text);
    label.setVerticalAlignment(SwingConstants.TOP);
    label.setHorizontalAlignment(alignLeft ? SwingConstants.LEFT : SwingConstants.RIGHT);
    return label;
  }

  private JComponent _wrap(final String text, final Icon icon) {
    final JLabel label = new JLabel(text);
    label.setVerticalAlignment(SwingConstants.TOP);
    label.setIcon(icon);
    return label;
  }

  /**
   * Value holder that lets add_SwingSafe tell an iconed label from a plain String cell.
   */
  private static class TextAndIcon {
    private TextAndIcon(final String text, final Icon icon) {
      this.text = text;
      this.icon = icon;
    }

    final String text;
    final Icon icon;
  }

  /**
   * Leaves grid out, so only the message label and rightPanel show; rightPanel was emptied at the
   * start of doBusiness, so the link is not duplicated.
   */
  private void setCenterAndActivateLabel_SwingSafe(final String text, final boolean hasLicense) {
    SwingUtils.safeSwingOperationBlocking(new Runnable() {
      public void run() {
        removeAll();
        add(_wrap(text, true), BorderLayout.CENTER);
        rightPanel.add(makeActivateLabel(hasLicense));
        add(rightPanel, BorderLayout.EAST);
        revalidate();
        repaint();
      }
    });
  }

  private void setBottomComponent_SwingSafe(final JComponent component) {
    SwingUtils.safeSwingOperationBlocking(new Runnable() {
      public void run() {
        add(component, BorderLayout.SOUTH);
        revalidate();
        repaint();
      }
    });
  }

  /**
   * Adds an empty panel spanning the rest of the given row with both weights 1.0; it soaks up
   * extra space so the rows above stay packed at the top-left.
   */
  private void addEndRow_SwingSafe(final int row) {
    SwingUtils.safeSwingOperationBlocking(new Runnable() {
      public void run() {
        final Insets insets = new Insets(0, 0, 0, 0);
        final GridBagConstraints c = new GridBagConstraints(GridBagConstraints.RELATIVE,
            row,
            GridBagConstraints.REMAINDER,
            1,
            1.0,
            1.0,
            GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH,
            insets,
            0,
            0);
        final JPanel p = new JPanel();
        gbl.setConstraints(p, c);
        grid.add(p);
      }
    });
  }

  /**
   * Lays out one grid row: each object becomes a component placed left to right with a 15-pixel
   * left inset. The first cell anchors EAST, the last anchors WEST and spans the remaining
   * columns, and middle cells center; with two objects the label sits right-aligned and its value
   * left-aligned after it.
   */
  private int add_SwingSafe(final int row, final Object... objs) {
    SwingUtils.safeSwingOperationBlocking(new Runnable() {
      public void run() {
        for (int x = 0; x < objs.length; x++) {
          final Object obj = objs[x];
          final JComponent component;
          if (obj instanceof JComponent) {
            component = (JComponent) obj;
          } else if (obj instanceof String) {
            component = _wrap((String) obj, true);
          } else if (obj instanceof TextAndIcon) {
            component = _wrap(((TextAndIcon) obj).text, ((TextAndIcon) obj).icon);
          } else {
            // JComponent, String and TextAndIcon are the only accepted cell types.
            throw new IllegalArgumentException("Unsupported object " + obj);
          }
          int anchor = GridBagConstraints.CENTER;
          // x == 0 is tested first, so a lone object such as statusErrorLine's panel anchors EAST
          // while still spanning REMAINDER.
          if (x == 0) {
            anchor = GridBagConstraints.EAST;
          } else if (x == objs.length - 1) {
            anchor = GridBagConstraints.WEST;
          }

          final int gridwidth = x == objs.length - 1 ? GridBagConstraints.REMAINDER : 1;

          final Insets insets = new Insets(0, 15, 0, 0);
          final GridBagConstraints c = new GridBagConstraints(GridBagConstraints.RELATIVE,
              row,
              gridwidth,
              1,
              1.0,
              0,
              anchor,
              GridBagConstraints.HORIZONTAL,
              insets,
              0,
              0);
          gbl.setConstraints(component, c);
          grid.add(component);
        }
      }
    });
    // Callers chain this value into the next call to move down one row.
    return row + 1;
  }

}
