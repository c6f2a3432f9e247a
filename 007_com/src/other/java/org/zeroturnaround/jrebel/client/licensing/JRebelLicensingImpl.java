/*
 * Adapts an SDK licensing object to the client's licensing API: offline and online switches, token
 * and file activation, trial registration and status queries all go through one Licensing instance
 * and mostly return a LicensingStatus. getLicensingStatus first checks the last status recorded by
 * Watcher, so a pending activation is polled and, once confirmed or activated, is passed through
 * doActivationAction. Trial registration fetches JSON from the registration endpoint, then
 * activates from the token it returns. Valid evaluation results send a connectivity metric. A
 * static listener sends an activation metric after each finished activation and stores any
 * reporting errors on the license.
 */
package org.zeroturnaround.jrebel.client.licensing;

import com.talnolio.javarebel.SDKLicensingImpl;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.util.CachedValueKeeper;

public class JRebelLicensingImpl extends JRebelLicensing {

  /**
   * Shared by the instance methods and by the static trial-ping cache, which has no instance to
   * work with.
   */
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelLicensingImpl.class);

  static {
    // Registered once, when the class is initialised; the listener creates its own instance, so it
    // reports through a separate SDK licensing object from the one any caller-created instance
    // holds.
    addActivationFinishedListener(new JRebelLicensing.ActivationFinishedListener() {
      private final JRebelLicensingImpl impl = new JRebelLicensingImpl();
      /**
       * Called when an activation has finished.
       * 
       * @param licensingStatus
       *        resulting licensing status
       */
      @Override
      public void onActivationFinished(LicensingStatus licensingStatus) {
        impl.sendActivationMessageIfValid(licensingStatus);
      }
    });
  }

  /**
   * Every licensing operation delegates here; it is set once in the constructor and never
   * replaced.
   */
  private final Licensing licensing;

  /**
   * Create new JRebelLicensing instance
   */
  public JRebelLicensingImpl() {
    licensing = new SDKLicensingImpl();
  }

  @Override
  public LicensingStatus goOffline(int days) throws Licensing.ActivationException {
    // The status is read back through getLicensingStatus rather than built here, so Watcher also
    // records it; an ActivationException from the SDK propagates before that read.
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
    // Removes carriage returns and line feeds so a token pasted across several lines is activated
    // as one string; a null token throws here, while a null email becomes an empty string on the
    // next line.
    licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
    final String userEmail = StringUtils.trimToEmpty(email);
    // processOfflineTrial sends the connectivity metric with offline set to true, and only when
    // the result is a valid evaluation license.
    return processOfflineTrial(doActivationAction(license -> licensing.activateFromKey(license, userEmail), licenseToken));
  }

  @NotNull
  @Override
  public LicensingStatus activateLicenseFile(File licenseFile) {
    return doActivationAction(licensing::activateFromFile, licenseFile);
  }

  @NotNull
  @Override
  public LicensingStatus getLicensingStatus() {
    log.debug("getLicensingStatus()");

    // The result is handed to Watcher so the next call's pending-activation check sees it.
    final LicensingStatus status = doCarefulWithFirstVersionOfLS3();
    Watcher.gotSomeLicensingStatus(status);
    return status;
  }

  // Resolves a pending activation before falling back to the current license
  @NotNull
  private LicensingStatus doCarefulWithFirstVersionOfLS3() {
    log.trace("doCarefulWithFirstVersionOfLS3");
    final LicensingStatus lastKnownStatus = Watcher.getLastLicensingStatus();
    log.trace("lastKnownStatus {}", lastKnownStatus);

    if (lastKnownStatus.hasActivationStatus()) {
      final ActivationStatus lastActivationStatus = lastKnownStatus.getActivationStatus();
      // Only a pending activation is re-queried from the SDK; if it is still not confirmed or
      // activated, the last known license is kept together with the fresh activation status.
      if (lastActivationStatus.isPending()) {
        final ActivationStatus activationStatus = getActivationStatus();
        if (activationStatus.isConfirmed() || activationStatus.isActivated()) {
          final LicensingStatus activatedStatus = getLicensingStatusDirectly();
          // The license is read again directly and, when valid, replayed through the shared
          // activation handling before being returned.
          doActivateFromPendingLsClient(activatedStatus);
          return activatedStatus;
        }
        return new LicensingStatus(lastKnownStatus.license, activationStatus);
      } else {
        // A timeout or a failed confirmation email is returned as it stands, without querying the
        // SDK again.
        if (lastActivationStatus.isTimeout() || lastActivationStatus.isConfirmationEmailFailed()) {
          return lastKnownStatus;
        }
      }
    }
    return getLicensingStatusDirectly();
  }

  private void doActivateFromPendingLsClient(LicensingStatus licensingStatus) {
    if (!licensingStatus.isValid()) {
      return;
    }
    // The identity action makes no SDK call; the already-activated license is only fed through
    // doActivationAction as if it had just been activated.
    doActivationAction(license -> license, licensingStatus.license);
  }

  @NotNull
  private LicensingStatus getLicensingStatusDirectly() {
    log.debug("getLicensingStatus");
    try {
      Licensing.SDKLicenseInfo license = licensing.getCurrentLicense();
      if (license.isValid()) {
        return new LicensingStatus(license);
      }
      // no valid licenses
      LicensingMessage errorMessage = license.getErrorMessage();
      // A null error message and the server's "no license found" text both map to
      // MSG_NO_VALID_LICENSE, so callers see one message for a missing license.
      if (errorMessage == null) {
        errorMessage = MSG_NO_VALID_LICENSE;
      } else if ("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND".equals(errorMessage.getText())) {
        // LS3 server error in case of nonexistent license
        errorMessage = MSG_NO_VALID_LICENSE;
      }
      return new LicensingStatus(license, errorMessage);
    }
    catch (Licensing.ExpiredLicenseException e) {
      // The expired license's info is kept in the status, so callers can still read its details
      // next to the expiry message.
      return new LicensingStatus(e.getLicenseInfo(), MSG_LICENSE_EXPIRED);
    }
    catch (Licensing.ActivationException e) {
      log.debug("got ActivationException with faultCode: {}", e.getFaultCode());
      return new LicensingStatus(e);
    }
  }

  @Override
  TrialFootprintState getTrialFootprintState() {
    try {
      // A normal return means no trial trace; every fault code other than 19 gives UNKNOWN rather
      // than TRIAL_USED.
      licensing.wasEvalHere();
      return TrialFootprintState.NO_TRACE;
    }
    catch (Licensing.ActivationException ex) {
      if (ex.getFaultCode() == 19) {
        // Evaluation is expired or trace found
        return TrialFootprintState.TRIAL_USED;
      }
      return TrialFootprintState.UNKNOWN;
    }
  }

  @Nullable
  @Override
  public Calendar getFoundTrialLicenseEndDate() {
    try {
      // A normal return from getTrialEnd falls through to the IllegalStateException below, as does
      // any fault code other than 11 or 19, or error text that fails to parse.
      licensing.getTrialEnd();
    }
    catch (Licensing.ActivationException ex) {
      if (ex.getFaultCode() == 11)
      {
        // No trial or trace found
        return null;
      }
      if (ex.getFaultCode() == 19) {
        // Evaluation is expired or trace found
        // The trial end date is passed as hex milliseconds in ex.getErrorText()
        try {
          Calendar newcal = Calendar.getInstance();
          // The error text is parsed with radix 16, so for example "1f4" gives 500 milliseconds
          // after the epoch.
          newcal.setTimeInMillis(Long.parseLong(ex.getErrorText(), 16));
          return newcal;
        }
        catch (Exception ignore) {
        }
      }
    }

    throw new IllegalStateException();
  }

  @NotNull
  private ActivationStatus getActivationStatus() {
    log.debug("getActivationStatus()");
    // The SDK returns the pending state as an exception object rather than throwing it; its fault
    // code and message become the ActivationStatus.
    Licensing.ActivationException status = licensing.getPendingStatus();
    log.debug("Got activation status: {}", status.getErrorMessage());
    return new ActivationStatus(status.getFaultCode(), status.getErrorMessage());
  }

  @Override
  public boolean isTrialRegistrationAvailable() {
    try {
      // Reads the cached ping result; any exception from the cache counts as unavailable.
      return TRIAL_API_ACCESSIBILITY_FLAG.get();
    }
    catch (Exception ex) {
      return false;
    }
  }

  @Override
  public LicensingStatus registerTrial(final TrialRegistrationFormData data) {
    String registeredVia = data.getRegisteredVia();
    // The form data's text is appended directly to the registration base URL, and registered_via
    // is added only when it is non-null.
    String jsonRequestUrl = (HeadlessTrialAPI.JREBEL_ONLINE_REGISTRATION + data.toString()) +
                            (registeredVia != null ? "&registered_via=" + registeredVia : "");
    ActivationAction<String> action = new ActivationAction<String>() {
      @NotNull
      @Override
      public Licensing.SDKLicenseInfo activate(String licenseInput) throws Licensing.ActivationException {
        try {
          JSONObject jsonObject = getApiJsonResponse(licenseInput);
          Long status = (Long) jsonObject.get("status");
          String trialToken = (String) jsonObject.get("content");
          // A missing status makes this comparison throw, and the catch below turns that into a
          // fault-code-3 exception like any other failure.
          if (status != 0 || trialToken == null) {
            log.debug(jsonObject.toJSONString());
            throw new Licensing.ActivationException(3, null, new LicensingMessage(jsonObject.toJSONString()));
          }
          // The registration source is stored in preferences only after the server has accepted
          // the request.
          if (registeredVia != null) {
            PreferencesWrapper.getInstance().getStringPref("registered-via", null)
                              .setValue(registeredVia);
          }
          return licensing.activateFromKey(trialToken, null);
        }
        catch (Exception e) {
          // Every failure, including the exception thrown above and one from activateFromKey, is
          // rethrown with fault code 3; for fault code 18 the message is replaced by one naming
          // the email and carrying a "status":-4 marker.
          String overriddenMessage = e.getMessage();
          if (e instanceof Licensing.ActivationException) {
            Licensing.ActivationException ae = (Licensing.ActivationException) e;
            log.debug("Failed to register trial: " + ae.getFaultCode() + ". " + ae);
            if (18 == ae.getFaultCode()) {
              overriddenMessage = "Email address '" + data.getEmail() + "' has already been used. \"status\":-4";
            }
          }
          log.debug("Failed to register trial: " + e.toString());
          throw new Licensing.ActivationException(3, null, new LicensingMessage(overriddenMessage));
        }
      }
    };
    // processOnlineTrial sends the connectivity metric with offline set to false, again only for a
    // valid evaluation license.
    return processOnlineTrial(doActivationAction(action, jsonRequestUrl));
  }

  @Override
  public String getGuid() {
    return licensing.getGuid();
  }

  protected JSONObject getApiJsonResponse(String url) throws IOException, ParseException {
    return getApiJsonResponse(log, url);
  }

  private static JSONObject getApiJsonResponse(Log log, String url) throws IOException, ParseException {
    if (url == null) {
      // No request is made for a null URL; a synthetic response with status -1 is returned
      // instead.
      return makeJsonResponse(-1, "Empty URL");
    }
    log.trace("getApiJsonResponse url=" + url);
    HttpClient httpclient = new HttpClientBuilder().build();
    ClassicHttpResponse response = (ClassicHttpResponse) httpclient.execute(new HttpGet(url));
    int statusCode = response.getCode();
    log.debug(url + " - status:" + statusCode);
    if (statusCode != 200) {
      // Non-200 replies are turned into the same status/content shape, with the HTTP code as the
      // status, so callers only ever inspect "status".
      return makeJsonResponse(statusCode, response.getReasonPhrase());
    }
    BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
    try {
      StringBuilder result = new StringBuilder();
      String line;
      // Lines are joined without separators before parsing; a body that is not a JSON object fails
      // either the parse or the cast.
      while ((line = rd.readLine()) != null) {
        result.append(line);
      }
      EntityUtils.consume(response.getEntity());
      log.trace("result " + result.toString());
      return (JSONObject) new JSONParser().parse(result.toString());
    }
    finally {
      // The reader is always closed, and the client is closed as well when it implements
      // Closeable.
      IOUtils.closeQuietly(rd);
      if (httpclient instanceof Closeable) {
        IOUtils.closeQuietly((Closeable) httpclient);
      }
    }
  }

  /**
   * Shared by every instance through the static getApiJsonResponse overload; the two-minute period
   * and false are passed to the cache keeper along with the ping callable.
   */
  private static final CachedValueKeeper<Boolean> TRIAL_API_ACCESSIBILITY_FLAG =
      new CachedValueKeeper<>(TimeUnit.MINUTES.toMillis(2), false, new Callable<Boolean>()
      {
        @Override
        public Boolean call() {
          try {

            JSONObject jsonObject = getApiJsonResponse(log, HeadlessTrialAPI.JREBEL_ONLINE_REGISTRATION + "?ping");
            Long status = (Long) jsonObject.get("status");
            // Only a status of 0 from the ping counts as accessible; any other status, or any
            // exception, yields false.
            if (status == 0) {
              return true;
            }
            log.debug("Trial ping failed: {}", jsonObject.toJSONString());
          }
          catch (Exception e) {
            log.error("trial API accessibility check failed: " + e.getMessage());
          }
          return false;
        }
      });

  protected static JSONObject makeJsonResponse(long statusCode, String content) {
    JSONObject result = new JSONObject();
    // The status is stored as a long, so it boxes to Long just as integers parsed by JSONParser
    // do, and the (Long) casts work for both synthetic and real responses.
    result.put("status", statusCode);
    result.put("content", content);
    return result;
  }

  @Override
  public void checkLicenseServerAvailability() {
    licensing.checkLicenseServerAvailability();
  }

  private LicensingStatus processOnlineTrial(LicensingStatus result) {
    if (isValidEvaluation(result)) {
      sendConnectivityMessage(false);
    }
    return result;
  }

  private LicensingStatus processOfflineTrial(LicensingStatus result) {
    if (isValidEvaluation(result)) {
      sendConnectivityMessage(true);
    }
    return result;
  }

  private boolean isValidEvaluation(LicensingStatus result) {
    // Null-safe check: only a valid license of the EVALUATION type qualifies.
    return result != null
           && result.isValid()
           && LicenseType.EVALUATION == result.license.getLicenseType();
  }

  private void sendConnectivityMessage(boolean isOffline) {
    log.info("Sending connectivity message");
    Metrics metrics = IdeMetricsInstance.getInstance();
    metrics.sendConnectivityMessage(isOffline);
  }

  public void sendActivationMessageIfValid(LicensingStatus licensingStatus) {
    Licensing.SDKLicenseInfo info = licensingStatus.license;
    if (info != null && info.isValid()) {
      // The Properties object stays empty when neither interceptor records a failure.
      info.setExtra(sendActivationMessage(info)); // links errors to the license object as "extra"
    }
  }

  private Properties sendActivationMessage(Licensing.SDKLicenseInfo info) {
    final Properties errors = new Properties();
    log.info("Sending activation message");
    Metrics metrics = IdeMetricsInstance.getInstance();
    metrics.sendActivationMessage(
        info,
        getExtraPropertiesForActivation(),
        errorCapturingInterceptor(errors, "mixpanel-browser-issue"),
        errorCapturingInterceptor(errors, "mixpanel-core-issue")
    );
    return errors;
  }

  private MessageInterceptor errorCapturingInterceptor(final Properties errors, final String label) {
    return new AroundInterceptor() {
      @Override
      protected void onFailure(ReportMessage message, Exception e) {
        // Each interceptor writes only on failure, under its own label, using the exception
        // message or, when that is null, the exception's class name.
        errors.setProperty(label, e.getMessage() != null ? e.getMessage() : e.getClass().getName());
      }
    };
  }

  @NotNull
  private Map<String, Object> getExtraPropertiesForActivation() {
    // The client's metrics settings are passed as extra properties on every activation message.
    return JRebelClientAdapter.getInstance().getClientSettings().getMetricsProperties();
  }
}
