/*
 * Wraps a licensing SDK object with status caching, activation follow-up, trial checks and usage
 * metrics for the client. Most public methods pass straight to the held Licensing instance and
 * then rebuild a LicensingStatus through getLicensingStatus, which reads the last status kept by
 * Watcher, decides whether a fresh query is needed, and stores the result back into Watcher. Token
 * activations also report an offline connectivity message when they yield a valid evaluation. A
 * static listener sends an activation metrics message whenever activation finishes with a valid
 * license, and records any send failures on that license.
 */
package org.zeroturnaround.jrebel.client.licensing;

import com.talnolio.javarebel.SDKLicensingImpl;

import java.io.File;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class JRebelLicensingImpl extends JRebelLicensing {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelLicensingImpl.class);

  static {
    // Registered once, when the class is loaded, so the listener covers activations started
    // through any instance.
    JRebelLicensing.addActivationFinishedListener(licensingStatus -> {
      Licensing.SDKLicenseInfo info = licensingStatus.license;
      if (info != null && info.isValid()) {
        // The returned Properties holds one entry per failed metrics channel and is empty when
        // both sends succeed.
        info.setExtra(sendActivationMessage(info));
      }
    });
  }

  public JRebelLicensingImpl() {
    // Default wiring: a new trial API and a new SDK licensing object; the protected constructor
    // lets callers supply their own.
    this(new HeadlessTrialAPI(), new SDKLicensingImpl());
  }

  protected JRebelLicensingImpl(HeadlessTrialAPI headlessTrialAPI, Licensing licensing) {
    this.headlessTrialAPI = headlessTrialAPI;
    this.licensing = licensing;
  }

  @Override
  public LicensingStatus goOffline(int days) throws Licensing.ActivationException {
    licensing.goOffline(days);
    return getLicensingStatus();
  }

  @Override
  public LicensingStatus goOfflineAuto(int days) throws Licensing.ActivationException {
    licensing.goOfflineAuto(days);
    return getLicensingStatus();
  }

  @Override
  public LicensingStatus goOnline() throws Licensing.ActivationException {
    licensing.goOnline();
    return getLicensingStatus();
  }

  @Override
  public LicensingStatus activateLicenseToken(String licenseToken, String email) {
    // Line breaks are stripped so that a token pasted across several lines is read as one string.
    licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
    // A null email becomes "", and surrounding whitespace is removed.
    final String userEmail = StringUtils.trimToEmpty(email);
    return processOfflineTrial(doActivationAction(license -> licensing.activateFromKey(license, userEmail), licenseToken));
  }

  @Override
  public LicensingStatus activateLicenseFile(File licenseFile) {
    return doActivationAction(licensing::activateFromFile, licenseFile);
  }

  @Override
  public LicensingStatus getLicensingStatus() {
    log.debug("getLicensingStatus()");
    // The chosen status is pushed to Watcher below, so the next call compares against it.
    LicensingStatus status = doCarefulWithFirstVersionOfLS3();
    Watcher.getInstance().updateSomeLicensingStatus(status);
    return status;
  }

  @Override
  public void resendEmailVerification() {
    String statusMessage;
    org.zeroturnaround.jrebel.ide.common.notifications.Level level;

    // lastResentTs starts at 0, so the first call always sends; after that a resend is allowed
    // only once more than 60 * 1000 = 60000 ms have passed.
    if (System.currentTimeMillis() - lastResentTs > 60 * 1000) {
      try {
        // The timestamp is set before the call, so a failed attempt also blocks further attempts
        // for a minute.
        lastResentTs = System.currentTimeMillis();
        statusMessage = licensing.resendEmailVerification();
        level = org.zeroturnaround.jrebel.ide.common.notifications.Level.INFO;
      } catch (Exception ex) {
        log.error("Resending email verification request failed", ex);
        statusMessage = "Resending email failed.";
        level = org.zeroturnaround.jrebel.ide.common.notifications.Level.ERROR;
      }
    } else {
      statusMessage = "Not resent, current email too fresh.";
      level = org.zeroturnaround.jrebel.ide.common.notifications.Level.INFO;
    }
    // Every path, including the throttled one, ends in a single immediate notification with the
    // chosen text and level.
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.LICENSING, level).setMessage(new HtmlMessageProducer("Resend email", statusMessage)).immediate().send();
  }

  /**
   * Chooses between the cached status and a fresh SDK query from the last activation state:
   * pending triggers a pending-status check, timeout or failed confirmation email keeps the cached
   * status, and anything else queries the SDK.
   */
  private LicensingStatus doCarefulWithFirstVersionOfLS3() {
    log.trace("doCarefulWithFirstVersionOfLS3");

    LicensingStatus lastKnownStatus = Watcher.getInstance().getLastLicensingStatus();

    log.trace("lastKnownStatus {}", lastKnownStatus);

    if (lastKnownStatus.hasActivationStatus()) {
      ActivationStatus lastActivationStatus = lastKnownStatus.getActivationStatus();

      if (lastActivationStatus.isPending()) {
        ActivationStatus activationStatus = getActivationStatus();
        // Still waiting: keep the old license but attach the fresh activation status, whose
        // message becomes the status error.
        if (!activationStatus.isConfirmed() && !activationStatus.isActivated()) {
          return new LicensingStatus(lastKnownStatus.license, activationStatus);

        } else {
          // The pending activation has completed, so the real license is loaded and run through
          // the activation handling.
          LicensingStatus activatedStatus = getLicensingStatusDirectly();
          doActivateFromPendingLsClient(activatedStatus);
          return activatedStatus;
        }

      } else if (lastActivationStatus.isTimeout() ||
          lastActivationStatus.isConfirmationEmailFailed()) {
        // These end states are returned unchanged, without asking the SDK again.
        return lastKnownStatus;
      }
    }

    return getLicensingStatusDirectly();
  }

  /**
   * Runs the activation handling for a license that is already loaded, using an identity action;
   * invalid statuses are skipped.
   */
  private void doActivateFromPendingLsClient(LicensingStatus licensingStatus) {
    if (!licensingStatus.isValid()) {
      return;
    }

    doActivationAction(license -> license, licensingStatus.license);
  }

  private LicensingStatus getLicensingStatusDirectly() {
    log.debug("getLicensingStatus");

    try {
      Licensing.SDKLicenseInfo license = licensing.getCurrentLicense();

      // A valid license yields a status with no error message.
      if (license.isValid()) {
        return new LicensingStatus(license);
      }

      // An invalid license keeps its own error, except that a missing error or the "NO LICENSE
      // FOUND" text is replaced by MSG_NO_VALID_LICENSE.
      LicensingMessage errorMessage = license.getErrorMessage();
      if (errorMessage == null) {
        errorMessage = MSG_NO_VALID_LICENSE;
      } else if ("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND".equals(errorMessage.getText())) {
        errorMessage = MSG_NO_VALID_LICENSE;
      }

      return new LicensingStatus(license, errorMessage);

    } catch (Licensing.ExpiredLicenseException e) {
      // An expired license keeps its info so callers can still show it, with MSG_LICENSE_EXPIRED
      // as the error.
      return new LicensingStatus(e.getLicenseInfo(), MSG_LICENSE_EXPIRED);

    } catch (Licensing.ActivationException e) {
      log.debug("got ActivationException with faultCode: {}", e.getFaultCode());
      // No license is available here; the status carries only the exception's message and fault
      // details.
      return new LicensingStatus(e);
    }
  }

  @Override
  TrialFootprintState getTrialFootprintState() {
    try {
      // The call's return value is ignored; only whether it throws, and with which fault code, is
      // used.
      licensing.wasEvalHere();
      return TrialFootprintState.NO_TRACE;

    } catch (Licensing.ActivationException ex) {
      // Fault code 19 maps to TRIAL_USED; any other fault gives UNKNOWN.
      if (ex.getFaultCode() == 19) {
        return TrialFootprintState.TRIAL_USED;
      }

      return TrialFootprintState.UNKNOWN;
    }
  }

  /**
   * This expects that getTrialFootprintState() was already called and we know that there was this case of trial evaluation before.
   */
  @Override
  public Calendar getFoundTrialLicenseEndDate() {
    try {
      // The return value is ignored; the end date arrives only through the exception.
      licensing.getTrialEnd();
    } catch (Licensing.ActivationException ex) {
      if (ex.getFaultCode() == 0x00B) {
        return null; // no (more) active trial
      } else if (ex.getFaultCode() == 19) {
        try {
          Calendar newcal = Calendar.getInstance();
          // The error text is read as a base-16 millisecond timestamp, e.g. "3e8" gives 1000 ms
          // after the epoch; unparsable text falls through to the exception below.
          newcal.setTimeInMillis(Long.parseLong(ex.getErrorText(), 16));
          return newcal;
        } catch (Exception ex2) {
          // just pass through and throw the illegal state exception that could mean end of trial has been messed up
        }
      }
    }

    // Reached when getTrialEnd returns normally, when the fault code is neither 0x00B nor 19, or
    // when the text cannot be parsed.
    throw new IllegalStateException();
  }

  private ActivationStatus getActivationStatus() {
    log.debug("getActivationStatus()");
    // The SDK reports the pending state as an exception object whose fault code and message are
    // copied into an ActivationStatus.
    Licensing.ActivationException status = licensing.getPendingStatus();
    log.debug("Got activation status: {}", status.getErrorMessage());

    return new ActivationStatus(status.getFaultCode(), status.getErrorMessage());
  }

  @Override
  public boolean isTrialRegistrationAvailable() {
    return HeadlessTrialAPI.isTrialRegistrationAvailable();
  }

  @Override
  public LicensingStatus registerTrial(TrialRegistrationFormData data) {
    // Passes this instance along so the trial API can call back into this licensing
    // implementation.
    return headlessTrialAPI.registerTrial(data, licensing, this);
  }

  @Override
  public String getGuid() {
    return licensing.getGuid();
  }

  @Override
  public void checkLicenseServerAvailability() {
    licensing.checkLicenseServerAvailability();
  }

  private static LicensingStatus processOfflineTrial(LicensingStatus result) {
    if (isValidEvaluation(result)) {
      // Sends true, meaning offline, when the result is a valid evaluation; other results send
      // nothing.
      sendConnectivityMessage(true);
    }
    return result;
  }

  /**
   * Check if result is of evaluation(as opposed to e.g. subscription)
   */
  public static boolean isValidEvaluation(LicensingStatus result) {
    // Null-safe: null, invalid or non-evaluation results give false.
    return result != null && result.isValid() && LicenseType.EVALUATION == result.license.getLicenseType();
  }

  /**
   * Sends message about connectivity status.
   */
  public static void sendConnectivityMessage(boolean isOffline) {
    log.info("Sending connectivity message");
    Metrics metrics = IdeMetricsInstance.getInstance();
    metrics.sendConnectivityMessage(isOffline);
  }

  /**
   * Sends the activation message and returns the send failures, keyed by channel.
   */
  private static Properties sendActivationMessage(Licensing.SDKLicenseInfo info) {
    Properties errors = new Properties();
    log.info("Sending activation message");
    Metrics metrics = IdeMetricsInstance.getInstance();
    // Each channel gets its own interceptor, both writing into the same errors object under
    // different labels.
    metrics.sendActivationMessage(info, getExtraPropertiesForActivation(), errorCapturingInterceptor(errors, "mixpanel-browser-issue"), errorCapturingInterceptor(errors,
        "mixpanel-core-issue"));
    return errors;
  }

  private static MessageInterceptor errorCapturingInterceptor(Properties errors, String label) {
    return new AroundInterceptor() {
      @Override
      protected void onFailure(ReportMessage message, Exception e) {
        // The exception message is stored under the channel label, or the exception's class name
        // when the message is null; a second failure on one channel overwrites the first.
        errors.setProperty(label, e.getMessage() != null ? e.getMessage() : e.getClass().getName());
      }
    };
  }

  private static Map<String, Object> getExtraPropertiesForActivation() {
    return JRebelClientAdapter.getInstance().getClientSettings().getMetricsProperties();
  }

  @Override
  public void stopLeaseManager() {
    licensing.stopLeaseManager();
  }

  private final HeadlessTrialAPI headlessTrialAPI;
  private final Licensing licensing;
  private long lastResentTs;

}
