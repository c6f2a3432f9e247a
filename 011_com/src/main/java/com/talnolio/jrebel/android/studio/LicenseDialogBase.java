package com.talnolio.jrebel.android.studio;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.talnolio.jrebel.android.studio.args.StudioArgumentsFactory;
import com.talnolio.jrebel.android.studio.license.LicenseComponent;
import com.zt.jrebel.android.license.ui.ActivationException;
import com.zt.jrebel.android.license.ui.Activator;
import com.zt.jrebel.android.metrics.IdeMetrics;

import java.awt.Dimension;
import java.nio.file.Path;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base of the licence dialogs: shows the page of the subclass with the licence manager's status, runs the
 * activations the page asks for with the licence component's activators (off the event thread) and shows the page
 * busy meanwhile; a failure goes back to the page, a success updates it (both reported to the metrics when the dialog
 * reports them).
 */
public abstract class LicenseDialogBase extends DialogWrapper implements ActivationHost {

  static final Logger LOG = LoggerFactory.getLogger(LicenseDialogBase.class);

  private final Project project;
  private final DialogKind dialogKind;
  private final boolean metricsEnabled;
  private final boolean footerVisible;
  ActivationPage<ActivationStatus> page;
  private JComponent centerPanel;
  protected volatile boolean activated = false;

  LicenseDialogBase(Project project, DialogKind dialogKind, boolean metricsEnabled, boolean footerVisible) {
    super(project, true, IdeModalityType.IDE);
    this.project = project;
    this.dialogKind = dialogKind;
    this.metricsEnabled = metricsEnabled;
    this.footerVisible = footerVisible;
  }

  @Override
  protected final void init() {
    setTitle("JRebel for Android");
    page = createPage();
    page.update(getInitialState());
    JPanel panel = new JPanel();
    panel.setMinimumSize(getDialogSize());
    panel.setPreferredSize(getDialogSize());
    panel.setBorder(new EmptyBorder(10, 25, footerVisible ? 8 : 0, 25));
    panel.add(page.getComponent());
    centerPanel = panel;
    super.init();
  }

  abstract ActivationPage<ActivationStatus> createPage();

  protected abstract Dimension getDialogSize();

  public abstract void showFirstStep();

  @Override
  protected JComponent createCenterPanel() {
    return centerPanel;
  }

  @Override
  protected Action[] createActions() {
    return new Action[0];
  }

  @Override
  public int getExitCode() {
    return activated ? OK_EXIT_CODE : super.getExitCode();
  }

  ActivationStatus getInitialState() {
    return LicenseComponent.getLicenseManager().getServerStatus();
  }

  public boolean isPurchasable() {
    return !StudioArgumentsFactory.fromSystemProperties().callItADay();
  }

  @Override
  public boolean allowsOffers() {
    return isPurchasable();
  }

  @Override
  public boolean isTrialAllowed() {
    return isPurchasable() && getInitialState().getLicenseStatus().canStartTrial();
  }

  @Override
  public void submitActivation(ActivationData data, ErrorCallback callback) {
    activate(data.trial ? LicenseComponent.getSignupActivator() : LicenseComponent.getLocalFreeActivator(), data, callback);
  }

  @Override
  public void activate(ActivationData data, ErrorCallback callback) {
    submitActivation(data, callback);
  }

  @Override
  public void activateWithLicenseFile(Path file, ErrorCallback callback) {
    activate(LicenseComponent.getFileActivator(), file, callback);
  }

  @Override
  public void activateWithLicenseServer(LicenseServerConf conf, ErrorCallback callback) {
    activate(LicenseComponent.getLicenseServerActivator(), conf, callback);
  }

  @Override
  public void goOnline(ErrorCallback callback) {
    activate(LicenseComponent.getGoOnlineActivator(), null, callback);
  }

  @Override
  public void goOffline(int days, ErrorCallback callback) {
    activate(LicenseComponent.getGoOfflineActivator(), days, callback);
  }

  @Override
  public void onDone() {
    updateLayout();
  }

  @Override
  public void dismiss() {
    closeDialog();
  }

  @Override
  public void enterLicense() {
    showFirstStep();
  }

  @Override
  public void openUrl(String url) {
    BrowserUtil.browse(url);
  }

  @Override
  public void updateLayout() {
    if (isVisible()) {
      pack();
    }
  }

  public void closeDialog() {
    dispose();
  }

  private <T> void activate(final Activator<T> activator, final T arg, final ErrorCallback callback) {
    LOG.debug("Requesting activation for {} while using activator {}", arg, activator);
    page.setBusy(true, activator.getType());
    updateLayout();
    new SwingWorker<Void, Void>() {
      @Override
      protected Void doInBackground() throws Exception {
        activator.activate(arg, dialogKind);
        return null;
      }

      @Override
      protected void done() {
        page.setBusy(false, activator.getType());
        try {
          get();
          LOG.debug("Successfully activated");
          activated = true;
          page.update(getInitialState());
          IdeMetrics metrics = metrics();
          if (metrics != null) {
            metrics.activated(LicenseComponent.getLicenseManager().getSelectedLicense(), dialogKind.name());
          }
        } catch (Exception e) {
          ActivationException error = e.getCause() instanceof ActivationException ? (ActivationException) e.getCause()
              : new ActivationException(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
          LOG.debug("Activation failed", error);
          IdeMetrics metrics = metrics();
          if (metrics != null) {
            metrics.activationFailed(error.getMessage());
          }
          callback.onError(error);
        }
        updateLayout();
      }
    }.execute();
  }

  /** The metrics of the activation, when this dialog reports them. */
  private IdeMetrics metrics() {
    return metricsEnabled ? JRebelApplicationComponent.getMetricsComponent().getMetricsOrNull() : null;
  }

  static Project getProject(LicenseDialogBase dialog) {
    return dialog.project;
  }
}
