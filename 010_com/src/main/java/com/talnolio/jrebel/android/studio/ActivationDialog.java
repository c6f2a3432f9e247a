/*
 * Builds a modal IDE dialog for license activation and runs each activation request on a
 * background worker. Subclasses supply the main panel and the dialog size. init creates the action
 * panel, asks the subclass for its main panel and joins both into one composite panel. It then
 * wraps that panel with a footer before DialogWrapper.init runs. Every public activate* method
 * funnels into the private activate method. That method marks the panels busy, starts an
 * ActivationWorker and, on success, refreshes the panels from the current license state and sets
 * the flag that getExitCode reads. Closing the window reports the action panel's display time when
 * metrics are enabled.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.util.ui.UIUtil;
import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.talnolio.jrebel.android.studio.license.LicenseComponent;
import com.talnolio.jrebel.android.studio.metrics.MetricsComponent;
import com.zt.jrebel.android.license.ui.ActivationException;
import com.zt.jrebel.android.license.ui.Activator;
import com.zt.jrebel.android.metrics.IdeMetrics;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;

public abstract class ActivationDialog extends DialogWrapper implements ActivationView {
  static final Logger LOG = LogFactory.getLogger(ActivationDialog.class);

  private final Branding theme = Resources.INSTANCE;
  private final Project project;
  /**
   * Gates reportLicenseMetrics; when false, closing the window records nothing.
   */
  private final boolean metricsEnabled;
  /**
   * Sets only the footer's starting visibility; a successful activation with progress shows the
   * footer either way.
   */
  private final boolean footerVisible;
  private ActionPanel actionPanel;
  /**
   * Package-private so that showLicenseDialog and ExpiredLicenseDialog can push a license state
   * into another dialog's main panel.
   */
  ActivationPanelModel<LicenseState> mainPanel;
  private ActivationPanelModel<LicenseState> combinedPanel;
  private JPanel centerPanel;
  /**
   * Written by the success runnable and read by getExitCode; volatile makes the latest write
   * visible to a reader on any thread.
   */
  private volatile boolean activated = false;
  private JPanel footerPanel;

  /**
   * Does not call init; each subclass calls it at the end of its own constructor, after any field
   * that createMainPanel reads has been set.
   */
  ActivationDialog(Project project, boolean metricsEnabled, boolean footerVisible) {
    super(project, true, IdeModalityType.IDE);
    this.project = project;
    this.metricsEnabled = metricsEnabled;
    this.footerVisible = footerVisible;
  }

  @Override
  final protected void init() {
    final String title = Strings.get("JRebelAndroidApplyChanges");
    actionPanel = new ActionPanel(theme, this, title);
    // Metrics go out when the window is closed, so they cover the whole time the action panel was
    // shown.
    getWindow().addWindowListener(new WindowAdapter() {

      @Override
      public void windowClosed(WindowEvent e) {
        reportLicenseMetrics(actionPanel.getDisplayTime());
      }
    });
    // The result view stays hidden until an activation that requested progress succeeds.
    actionPanel.setShowingResult(false);
    mainPanel = createMainPanel();
    // Both panels sit in one composite, so setActivating and update on combinedPanel reach the
    // main and the action panel together.
    combinedPanel = new CompositePanel<LicenseState>(Arrays.asList(mainPanel, actionPanel));
    // Only the main panel gets the starting license state; the combined panel is refreshed after
    // each successful activation.
    mainPanel.update(getLicense());
    // Must come before super.init, because DialogWrapper.init calls createCenterPanel, which
    // returns this field and would otherwise get null.
    centerPanel = buildLayout(theme, getDialogSize(), combinedPanel.getComponent());
    super.init();
  }

  abstract ActivationPanelModel<LicenseState> createMainPanel();

  abstract protected Dimension getDialogSize();

  @Override
  protected Action[] createActions() {
    // No buttons; the dialog ends through closeDialog or the window's own close control.
    return new Action[0];
  }

  @Override
  public int getExitCode() {
    // 0 is the OK exit code, so after a successful activation showAndGet reports OK however the
    // window was closed.
    return activated ? 0 : super.getExitCode();
  }

  @Override
  public void activateWithSignup(final SignupForm form, ActivationCallbacks.FailureCallback callbacks) {
    // Signup failures first pass through ActivationFailureHandler, which may offer trial
    // alternatives before the caller's callback is reached.
    activate(LicenseComponent.getSignupActivator(),
             form,
             true,
             new ActivationFailureHandler(
               project,
               form,
               callbacks)
    );
  }

  @Override
  public void activateWithFile(final File file, ActivationCallbacks.FailureCallback callbacks) {
    activate(LicenseComponent.getFileActivator(),
             file,
             true,
             callbacks);
  }

  @Override
  public void activateWithServer(LicenseServerInfo info, ActivationCallbacks.FailureCallback callbacks) {
    activate(LicenseComponent.getLicenseServerActivator(),
             info,
             true,
             callbacks);
  }

  @Override
  public void activateOnline(ActivationCallbacks.FailureCallback callbacks) {
    // Online and offline switches pass false for showProgress, so on success the panels are
    // refreshed but the result view and footer are not swapped in.
    activate(LicenseComponent.getGoOnlineActivator(), null, false, callbacks);
  }

  @Override
  public void activateOffline(int seats, ActivationCallbacks.FailureCallback callbacks) {
    activate(LicenseComponent.getGoOfflineActivator(), seats, false, callbacks);
  }

  @Override
  public void openBrowser(String url) {
    BrowserUtil.browse(url);
  }

  @Override
  public void showLicenseDialog() {
    // Deferred to a later event so the new LicenseActivationDialog is built after the current
    // event finishes; it gets a fresh license state with the activation section visible and no
    // error.
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        LicenseActivationDialog dialog = new LicenseActivationDialog(getProject(ActivationDialog.this));
        LicenseState license = getLicense();
        license.getUiState().setActivationVisible(true);
        dialog.mainPanel.update(license);
        dialog.showError(null);
        dialog.showAndGet();
      }
    });
  }

  @Override
  public void repack() {
    // Packs now and again on a later event, so size changes queued after this call are also
    // included; a hidden dialog is left alone.
    if (isVisible()) {
      pack();
      SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run() {
          if (isVisible()) {
            pack();
          }
        }
      });
    }
  }

  @Override
  public void closeDialog() {
    dispose();
  }

  /**
   * finalValue true marks an activation as started and false as finished; the dialog is repacked
   * because the panels change size.
   */
  public void updateActivation(final Activator.Type state, final boolean finalValue) {
    combinedPanel.setActivating(finalValue, state);
    repack();
  }

  /**
   * Returns early when metrics are off or when either the metrics component or its metrics object
   * is unavailable; the value passed is the action panel's display time.
   */
  private void reportLicenseMetrics(long days) {
    if (!metricsEnabled) {
      return;
    }

    MetricsComponent metricsComponent = JRebelApplicationComponent.getMetricsComponent();
    if (metricsComponent == null) {
      LOG.d("metricsComponent == null not sending license info panel metrics");
      return;
    }

    IdeMetrics metrics = metricsComponent.getMetricsOrNull();
    if (metrics == null) {
      LOG.d("metrics == null not sending license info panel metrics");
      return;
    }
    metrics.record(new LicenseMetricsEvent(days));
  }

  /**
   * Reads the license manager on every call, so each caller sees the state current at that moment.
   */
  LicenseState getLicense() {
    return LicenseComponent.getLicenseManager().getLicenseState();
  }

  private <T> void activate(final Activator<T> activator, final T arg, final boolean showProgress,
                            ActivationCallbacks.FailureCallback callbacks) {
    LOG.b("Requesting activation for {} while using activator {}", arg, activator);
    // Marks the panels busy before the worker starts; both the success and the failure path clear
    // this again.
    updateActivation(activator.getType(), true);
    // Runs from the worker's done method on the event dispatch thread, so it can change Swing
    // components directly.
    Runnable success = new Runnable() {

      @Override
      public void run() {
        LOG.d("Successfully activated");
        updateActivation(activator.getType(), false);
        combinedPanel.update(getLicense());
        // With progress requested, the main panel is hidden and the action panel's result view and
        // the footer take its place.
        if (showProgress) {
          actionPanel.setShowingResult(true);
          actionPanel.getComponent().setMinimumSize(new Dimension(615, 570));
          footerPanel.setVisible(true);
          mainPanel.getComponent().setVisible(false);
        }
        repack();
        // Set last, after the panels are refreshed and repacked, so getExitCode reports OK only
        // once the success handling has run.
        activated = true;
      }
    };

    // Clears the busy state before passing the exception to the caller's callback.
    ActivationCallbacks.FailureCallback failureCallbacks = new ActivationCallbacks.FailureCallback() {

      @Override
      public void onActivationFailed(ActivationException exception) {
        LOG.b("Activation failed",
              exception);
        updateActivation(activator.getType(), false);
        callbacks.onActivationFailed(exception);
      }
    };

    // A new worker is built for each request, since a SwingWorker can execute only once.
    new ActivationWorker<T>(activator, arg, success, failureCallbacks).execute();
  }

  @Override
  protected JComponent createCenterPanel() {
    return centerPanel;
  }

  /**
   * Stacks the content above the footer, centred, with a gap of 24 under Darcula and 14 otherwise.
   * As a side effect it stores footerPanel, which the success path later makes visible.
   */
  private JPanel buildLayout(Branding theme, Dimension minSize, JComponent content) {
    JPanel formWithFooter = new JPanel();
    GroupLayout layout = new GroupLayout(formWithFooter);
    formWithFooter.setMinimumSize(minSize);
    formWithFooter.setBorder(new EmptyBorder(10, 25, 8, 25));
    formWithFooter.setLayout(layout);
    footerPanel = buildFooter(theme);
    footerPanel.setVisible(footerVisible);

    layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(content)
                                .addComponent(footerPanel)
    );
    int gap = UIUtil.isUnderDarcula() ? 24 : 14;
    layout.setVerticalGroup(layout.createSequentialGroup()
                              .addComponent(content)
                              .addGap(gap)
                              .addComponent(footerPanel)
    );

    return formWithFooter;
  }

  /**
   * Lays out the product logo, a caption and the company logo in one baseline-aligned row capped
   * at 450 by 25.
   */
  private static JPanel buildFooter(Branding theme) {
    JLabel logo = new JLabel(theme.getProductLogo());
    JComponent madeFrom = new JLabel("is made from cat gifs and coffee at");
    madeFrom.setForeground(theme.getHintColor());
    madeFrom.setFont(madeFrom.getFont().deriveFont(10f));
    madeFrom.setBorder(new EmptyBorder(2, 0, 0, 0));
    JLabel zt = new JLabel(theme.getCompanyLogo());
    JPanel panel = new JPanel();
    panel.setMaximumSize(new Dimension(450, 25));
    GroupLayout layout = new GroupLayout(panel);
    layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addGroup(layout.createSequentialGroup()
                                            .addComponent(logo)
                                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                            .addComponent(madeFrom)
                                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                            .addComponent(zt)
                                )
    );
    layout.setVerticalGroup(layout.createSequentialGroup()
                              .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                          .addComponent(logo)
                                          .addComponent(madeFrom)
                                          .addComponent(zt)
                              )
    );
    return panel;
  }

  /**
   * Static accessors that reach the dialog's private members; setActivated returns the flag it
   * stored.
   */
  static ActionPanel getActionPanel(ActivationDialog activationDialog) {
    return activationDialog.actionPanel;
  }

  static void sendLicenseMetrics(ActivationDialog activationDialog, long l) {
    activationDialog.reportLicenseMetrics(l);
  }

  static Project getProject(ActivationDialog activationDialog) {
    return activationDialog.project;
  }

  static ActivationPanelModel getCombinedPanel(ActivationDialog activationDialog) {
    return activationDialog.combinedPanel;
  }

  static JPanel getFooterPanel(ActivationDialog activationDialog) {
    return activationDialog.footerPanel;
  }

  static boolean setActivated(ActivationDialog activationDialog, boolean flag) {
    activationDialog.activated = flag;
    return flag;
  }

  /**
   * Lets the nested failure handler start a new activation through the private activate method.
   */
  static void activateFor(ActivationDialog activationDialog, Activator activator, Object obj, boolean flag,
                          ActivationCallbacks.FailureCallback callbacks) {
    activationDialog.activate(activator, obj, flag, callbacks);
  }

  /**
   * Offers the user alternatives when the signup fails because a trial was already used.
   */
  class ActivationFailureHandler implements ActivationCallbacks.FailureCallback {
    private final Project project;
    private final SignupForm form;
    private final ActivationCallbacks.FailureCallback callbacks;


    private ActivationFailureHandler(Project project,
                                     SignupForm form,
                                     ActivationCallbacks.FailureCallback callbacks) {
      this.project = project;
      this.form = form;
      this.callbacks = callbacks;

    }

    @Override
    public void onActivationFailed(ActivationException e) {
      // Only a failure with reason ALREADY_TRIALED opens the choice dialog; every other failure
      // goes straight to the caller.
      if (ActivationException.Reason.ALREADY_TRIALED.equals(e.getReason())) {
        TrialExpiredDialog trialExpiredDialog = new TrialExpiredDialog(project);
        TrialMessagePanel trialMessagePanel = new TrialMessagePanel(Resources.INSTANCE,
                                                                    "<html>You have already tried <b>JRebel for Android</b></html>",
                                                                    trialExpiredDialog);
        JComponent content = trialMessagePanel.getComponent();

        trialExpiredDialog.showContent(content, new Dimension(440, 335));
        // showAndGet is true only when the choice dialog closed with OK, which its free,
        // activate-license and retry choices do.
        boolean choiceMade = trialExpiredDialog.showAndGet();
        // A choice dialog dismissed without OK passes the original failure on to the caller.
        if (!choiceMade) {
          callbacks.onActivationFailed(e);
        }
        TrialExpiredDialog.TrialChoice choice = trialExpiredDialog.getChoice();
        if (TrialExpiredDialog.TrialChoice.FREE.equals(choice)) {
          // Resubmits the same person's details with the first flag false; failures of this retry
          // reach the caller's callbacks directly, not this handler.
          SignupForm f = new SignupForm(false, form.firstName, form.lastName, form.email, form.company,
                                        form.clientName);
          activateFor(ActivationDialog.this, LicenseComponent.getSignupActivator(), f, true, callbacks);
        }
        else if (TrialExpiredDialog.TrialChoice.BROWSE.equals(choice)) {
          openBrowser("http://vendor.example/software/jrebel-for-android/buy?utm_source=androidstudio");
        }
        else if (TrialExpiredDialog.TrialChoice.ACTIVATE_LICENSE.equals(choice)) {
          // Switches the dialog to its activation tab; a RETRY or null choice takes no further
          // action here.
          openActivationTab();
        }
      }
      else {
        callbacks.onActivationFailed(e);
      }
    }
  }
}
