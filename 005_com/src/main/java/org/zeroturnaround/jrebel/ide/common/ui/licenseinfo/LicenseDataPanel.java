/*
 * Shows the current JRebel licensing status in a Swing panel and rebuilds it whenever Watcher
 * reports a license change. refresh starts a daemon thread running doBusiness, and the static
 * CURRENT_EXECUTING slot lets only one such thread run at a time across every panel. doBusiness
 * first shows a progress label, then reads Watcher's last status and fills the panel in one of
 * three ways: a pending-activation message, a grid of label and value rows with an activation link
 * and an optional server panel, or a not-activated message. Each component change is handed to
 * SwingUtils helpers rather than done on the worker thread.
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
import org.zeroturnaround.javarebel.LicenseSource;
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

/**
 * This class displays license data on a swing component.
 */
public final class LicenseDataPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  public static final Icon VALID_ICON = Icons.getIcon("errorsOK");
  public static final Icon ERROR_ICON = Icons.getIcon("errorsFound");

  /**
   * Static, so shared by every panel: holds the thread now running doBusiness, or null. A refresh
   * asked for while one runs is dropped, not queued.
   */
  public final static AtomicReference<Thread> CURRENT_EXECUTING = new AtomicReference<Thread>();

  
  /**
   * The layout of grid; add_SwingSafe and addEndRow_SwingSafe set each child's constraints through
   * it, so rows must be added to grid through those methods.
   */
  private final GridBagLayout gbl = new GridBagLayout();
  private final JPanel grid = new JPanel(gbl);
  private final JPanel rightPanel = new JPanel(new FlowLayout());
  /**
   * Ignores the license argument and simply reruns refresh.
   */
  private final Watcher.Listener licenseListener = license -> SwingUtils.safeSwingOperation(() -> refresh());
  /**
   * Volatile because the activate link's click handler reads it; while it is null, clicks on that
   * link do nothing.
   */
  private volatile LicenseDataPanelController controller;
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseDataPanel.class);


  /**
   * This method should be used to inject the controller for the license data panel
   */
  public void setController(LicenseDataPanelController controller) {
    this.controller = controller;
  }


  public LicenseDataPanelController getController() {
    return controller;
  }


  public LicenseDataPanel() {
    // Mouse events are delivered to this component even when no mouse listener is registered.
    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    // The first load starts at once; later loads are triggered by licenseListener.
    refresh();
    Watcher.listenForLicenseChange(licenseListener);
  }


  public void dispose() {
    // Without this call licenseListener stays registered and keeps refreshing this panel.
    Watcher.removeLicenseChangeListener(licenseListener);
  }

  
  /**
   * Asynchronously fetches the license form the JRebelClient and displays it on this panel.
   */
  final void refresh() {
    // A new thread is built on every call but is started only if it wins the slot below; otherwise
    // it is discarded.
    final Thread t = new Thread(() -> doBusiness(), "rebel-LicenseDataPanelThread");
    
    t.setDaemon(true);

    // Atomic, so two panels refreshing together cannot both start a load.
    if (CURRENT_EXECUTING.compareAndSet(null, t) == true) {
      t.start();
    }
  }

  
  /**
   * NB! Not swing safe! 
   */
  final void doBusiness() {
    // The finally block frees the slot even if building the view throws; otherwise no later
    // refresh could ever start.
    try {
      SwingUtils.safeSwingOperationBlocking(new Runnable() {
        @Override
        public void run() {
          // Replaces the old view with a centred progress label and empties grid and rightPanel,
          // so rows and links from the previous load do not pile up.
          removeAll();
          setLayout(new BorderLayout());
          final ImageIcon imgIcon = Icons.getAnimatedIcon("progressicon.gif");
          JLabel indicator = new JLabel("Acquiring license data...", imgIcon, SwingConstants.CENTER);
          // Lets the animated icon repaint the label as its frames change.
          imgIcon.setImageObserver(indicator);
          add(indicator, BorderLayout.CENTER);
          revalidate();
          // cleanup
          grid.removeAll();
          rightPanel.removeAll();
          repaint();
        }
      });
      

      // Every branch below works on this one snapshot of the status.
      final LicensingStatus status = Watcher.getLastLicensingStatus();
      
      // A pending activation shows only its message and the link, then returns early; the finally
      // block still frees the slot and grid is never attached.
      if (status.hasActivationStatus() && status.getActivationStatus().isPending()) {
        log.debug("Detected pending state [" + status.getActivationStatus().getMessage() + ']');
        setCenterAndActivateLabel_SwingSafe(status.getActivationStatus().getMessage().getText(), status.hasLicense());
        return;
      } else {
        // Removes the progress label before grid is placed on the left.
        safeRemoveAll();
        safeAdd(grid, BorderLayout.WEST);
      }

      
      if (status.hasValidLicenseType()) {
        safeAdd(rightPanel, BorderLayout.EAST);
        safeAddToParent(rightPanel, makeActivateLabel(status.hasLicense()));
        final String type = LicenseInfoFormatter.translateLicenseType(status.license.getLicenseType());
        final String source = LicenseInfoFormatter.translateLicenseSource(status.license.getLicenseSource());
        final Calendar validTo = status.license.getValidUntil();
        // Each add_SwingSafe call returns the next row index. A valid dedicated license with a
        // licensee name and expiry fills rows 0 to 4 (status, type, source, licensee, expiry) and
        // the filler goes into row 5.
        int row = 0;
        if (status.isValid()) {
          row = add_SwingSafe(row, html(fat("License: ")), new TextAndIcon(html(fat("VALID")), VALID_ICON));
        } else if (status.hasError() && !status.isExpired()) {
          row = add_SwingSafe(row, statusErrorLine(status.errorMessage));
        } else {
          // Expiry outranks other faults: an expired status shows EXPIRED even if it also carries
          // an error.
          final String str = (status.isExpired()) ? "EXPIRED" : "NOT VALID";
          row = add_SwingSafe(row, html(fat("License: ")), new TextAndIcon(html(fat(str)), ERROR_ICON));
        }
        row = add_SwingSafe(row, html(fat("License type: ")), type);
        row = add_SwingSafe(row, html(fat("License source: ")), source);
        final String registered = status.license.getLicenseeName();
        if (registered != null) {
          row = add_SwingSafe(row, html(fat("Licensed to: ")), registered);
        }
        // A missing date, or one at Long.MIN_VALUE or Long.MAX_VALUE, gives no expiry row.
        if (validTo != null && validTo.getTimeInMillis() != Long.MIN_VALUE && validTo.getTimeInMillis() != Long.MAX_VALUE) {
          // An offline lease is checked first; a server license without an offline lease shows no
          // expiry row.
          if (status.license.isOfflineLease()) {
            String expiryDate = LicenseUtils.getExpiryDateDisplayStringForOfflineLease(validTo.getTime());
            row = add_SwingSafe(row, html(fat("Offline seat expires: ")), expiryDate);
          } else if (!status.hasServerLicense()) {
            //no expiry is displayed for server licenses
            String expiryDate = LicenseUtils.getExpiryDateDisplayStringForDedicatedLicense(validTo.getTime());
            row = add_SwingSafe(row, html(fat("Expires: ")), expiryDate);
          }
        }
        // Called last so the filler lands below every data row.
        addEndRow_SwingSafe(row);
        // Server-sourced licenses also get a LicServerPanel at the bottom, built with the current
        // controller and this status.
        if (status.license.getLicenseSource() == LicenseSource.SERVER) {
          setBottomComponent_SwingSafe(new LicServerPanel(controller, status));
        }
      } else {
        // Without a valid license type, a single line holds either the error text or a
        // not-activated note, followed by an Activate now link. It is added to the centre, since
        // the layout is a BorderLayout and no constraint is given.
        SwingUtils.safeSwingOperationBlocking(new Runnable() {
          @Override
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
      // The non-blocking variant, so the finally block may free the slot before this final layout
      // pass runs.
      SwingUtils.safeSwingOperation(new Runnable() {
        @Override
        public void run() {
          // after all this mess
          revalidate();
          doLayout();
          repaint();
        }
      });
    } finally {
      // Clears the slot only if this thread still owns it.
      CURRENT_EXECUTING.compareAndSet(Thread.currentThread(), null);
    }
  }


  /**
   * Links inside the HTML error text open in the browser asynchronously when clicked.
   */
  private JComponent statusError(LicensingMessage message) {
    JHtmlLabel l = new JHtmlLabel(statusErrorText(message));
    l.addLinkListener((source, link) -> WebLink.browseAsync(link));
    return l;
  }


  /**
   * Appends the web link's HTML after a space; with no link the description is returned alone.
   */
  private String statusErrorText(LicensingMessage message) {
    String error = message.getDescription();

    if (message.getWebLink() != null) {
      error = error + " " + message.getWebLink().getHtml();
    }

    return error;
  }

  
  /**
   * Builds a left-aligned row: bold description with the error icon, then the call to action and
   * the web link, each only if present.
   */
  private JComponent statusErrorLine(LicensingMessage message) {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel.add(_wrap(html(fat(message.getDescription())), ERROR_ICON));
    
    if (message.getCallToAction() != null)
      panel.add(new JLabel(message.getCallToAction()));

    if (message.getWebLink() != null) {
      JHyperLabel webLink = new JHyperLabel(message.getWebLink().getDescription(), message.getWebLink().getLink().toString());
      webLink.addHyperlabelActionListener(WebLink::browseAsync);
      panel.add(webLink);
    }
    
    return panel;
  }


  /**
   * Swing safe JPanel.removeAll() + revalidate() + repaint()
   */
  private void safeRemoveAll() {
    SwingUtils.safeSwingOperationBlocking(new Runnable() {
      @Override
      public void run() {
        removeAll();
        revalidate();
        repaint();
      }
    });
  }


  private void safeAddToParent(final JComponent parent, final JComponent child) {
    SwingUtils.safeSwingOperationBlocking(() -> parent.add(child));
  }


  private void safeAdd(final JComponent compo, final Object layout) {
    SwingUtils.safeSwingOperationBlocking(() -> add(compo, layout));
  }


  /**
   * "Change license" when a license exists, else "Activate now". Clicking opens the activation
   * dialog with argument 0.
   */
  private JComponent makeActivateLabel(final boolean alreadyActivated) {
    JHyperLabel result = new JHyperLabel(alreadyActivated ? "Change license" : "Activate now", new JHyperLabel.HyperLabelActionListener() {
      @Override
      public void hyperlabelClicked(String action) {
        // Copied to a local so a concurrent setController cannot change it between the null check
        // and the call.
        final LicenseDataPanelController theController = controller;
        if (theController != null) {
          theController.doOpenActivationDialog(0);
        }
      }
    });

    result.setVerticalAlignment(SwingConstants.TOP);
    return result;
  }


  private static JComponent _wrap(String text, boolean alignLeft) {
    final JLabel label = new JLabel(text);
    label.setVerticalAlignment(SwingConstants.TOP);
    // Left or right alignment; every caller in this class passes true.
    label.setHorizontalAlignment(alignLeft ? SwingConstants.LEFT : SwingConstants.RIGHT);
    return label;
  }


  private JComponent _wrap(String text, Icon icon) {
    final JLabel label = new JLabel(text);
    label.setVerticalAlignment(SwingConstants.TOP);
    label.setIcon(icon);
    return label;
  }

  /**
   * Used for the pending state. rightPanel was emptied in the first step of doBusiness, so it
   * holds only this link.
   */
  private void setCenterAndActivateLabel_SwingSafe(final String text, final boolean hasLicense) {
    SwingUtils.safeSwingOperationBlocking(new Runnable() {
      @Override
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
      @Override
      public void run() {
        add(component, BorderLayout.SOUTH);
        revalidate();
        repaint();
      }
    });
  }


 /**
  * Add empty component to help adjustment of extra space
  */
  private void addEndRow_SwingSafe(final int row) {
    SwingUtils.safeSwingOperationBlocking(new Runnable() {
      @Override
      public void run() {
        final Insets insets = new Insets(0, 0, 0, 0);
        // A gridwidth of 0 equals REMAINDER; with both weights 1 and fill BOTH, the filler absorbs
        // all spare space and pushes the rows to the top left.
        final GridBagConstraints c = new GridBagConstraints(GridBagConstraints.RELATIVE, row, 0, 1, 1d, 1d, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, insets, 0, 0);
        JPanel p = new JPanel();
        gbl.setConstraints(p, c);
        grid.add(p);
      }
    });
  }

  
  /**
   * Turns each argument into a component (a JComponent as is, a String as a left-aligned label, a
   * TextAndIcon as an icon label) and places it in the given row. The first is anchored EAST, the
   * last WEST and spans the rest of the row, and any middle ones are centred. All have a 15-pixel
   * left inset, weightx 1 and horizontal fill. A single argument counts as first, so it is
   * anchored EAST yet still spans the row.
   */
  private int add_SwingSafe(final int row, final Object... objs) {
    SwingUtils.safeSwingOperationBlocking(new Runnable() {
      @Override
      public void run() {
        for (int x = 0; x < objs.length; x++) {
          final Object obj = objs[x];
          final JComponent component;
          if (obj instanceof JComponent) {
            component = (JComponent)obj;
          } else if (obj instanceof String) {
            component = _wrap((String)obj, true);
          } else if (obj instanceof TextAndIcon) {
            component = _wrap(((TextAndIcon)obj).text, ((TextAndIcon)obj).icon);
          } else {
            // Thrown inside the Swing runnable, so any other type is rejected there.
            throw new IllegalArgumentException("Unsupported object " + obj);
          }
          int anchor = GridBagConstraints.CENTER;
          if (x == 0) {
            anchor = GridBagConstraints.EAST;
          } else if (x == objs.length - 1) {
            anchor = GridBagConstraints.WEST;
          }
          final int gridwidth = (x == objs.length - 1) ? GridBagConstraints.REMAINDER : 1;
          final Insets insets = new Insets(0, 15, 0, 0);
          final GridBagConstraints c = new GridBagConstraints(GridBagConstraints.RELATIVE, row, gridwidth, 1, 1d, 0d, anchor,
              GridBagConstraints.HORIZONTAL, insets, 0, 0);
          gbl.setConstraints(component, c);
          grid.add(component);
        }
      }
    });
    // The next row index is returned whatever was added.
    return row + 1;
  }


  /**
   * Lets add_SwingSafe tell a value that needs an icon label apart from plain text.
   */
  private static class TextAndIcon {
    final String text;
    final Icon icon;


    private TextAndIcon(String text, Icon icon) {
      this.text = text;
      this.icon = icon;
    }
  }

}
