/*
 * Decides when to ask the user for consent to personal usage data, and stores and reports the
 * answer. init creates the single instance with a UI-supplied dialog provider and, once the real
 * license status is first known, may open the dialog with cause UPGRADE. The UI reports the answer
 * through DialogResultCallbackImpl, which queues onUserAnswer on a single-thread executor. That
 * step marks the popup as shown, may move the metrics identity to a hashed id, and for
 * non-CONFIGURATION causes saves and reports the answer. The three-valued State is derived from
 * the usage-reporting config flag plus the "reporting.consent" preference; setState writes both
 * back. init must run before getInstance.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.common.util.IdeStringUtils;
import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.backend.impl.MetricsIdentifier;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.message.ReportingConsentBuilder;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

@SuppressWarnings("WeakerAccess")
// This class decides when to ask consent and saves the result
public class MetricsConsent {
  private final static Log log = JRebelClientAdapter.getInstance().getLogger(MetricsConsent.class);
  private static final AtomicReference<MetricsConsent> instance = new AtomicReference<>();

  private static final String PREF_HAS_SHOWN_LEGIT_POPUP = "ide.metrics-consent.popup-shown";
  private final DialogResultProvider resultProvider;
  /**
   * A single worker runs answers one at a time, in the order the dialog callbacks arrive.
   */
  private final ExecutorService executor = ExecutorUtil.newSingleThreadExecutor("rebel-metrics-consent-%d");

  public static void init(@NotNull DialogResultProvider resultProvider) {
    // If two threads pass this check together, the loser of compareAndSet returns silently; only
    // the winner registers the license listener.
    if (instance.get() == null) {
      if (instance.compareAndSet(null, new MetricsConsent(resultProvider))) {
        instance.get().listenForInitialStatus();
      }
    } else {
      throw new IllegalStateException("Instance already initialized");
    }
  }

  public static MetricsConsent getInstance() {
    if (instance.get() == null) {
      throw new IllegalStateException("Instance not initialized");
    }
    return instance.get();
  }

  private void listenForInitialStatus() {
    // once the real licence status is known, ask for consent if required
    Watcher.listenForRealLicenseStatusOnce(status -> {
      showDialogIfRequired(status, DialogShowCause.UPGRADE, (result) -> {});
    });
  }

  public boolean showDialogIfPossible(@NotNull DialogResultCallback callback) {
    // Usage reporting is not checked here. The dialog opens if it was shown before or the license
    // is valid, and cause CONFIGURATION means the answer only sets the shown flag. The return
    // value says whether the dialog was opened.
    if (getHasShownPopupPref().getValue() || Watcher.hasValidLicense()) {
      resultProvider.openDialog(new DialogResultCallbackImpl(DialogShowCause.CONFIGURATION, callback));
      return true;
    }
    return false;
  }

  public void showDialogIfRequired() {
    showDialogIfRequired(Watcher.getLastLicensingStatus(), DialogShowCause.NEW_ACTIVATION, (answer) -> {});
  }

  public void showDialogIfRequired(@NotNull DialogResultCallback callback) {
    showDialogIfRequired(Watcher.getLastLicensingStatus(), DialogShowCause.NEW_ACTIVATION, callback);
  }

  /**
   * Example traces: reporting off gives no dialog; popup already shown gives no dialog; valid
   * license gives a dialog; invalid license with no licensing property in the config gives no
   * dialog; invalid license with some licensing property gives a dialog.
   */
  private void showDialogIfRequired(@NotNull LicensingStatus newStatus, DialogShowCause dialogShowCause, @NotNull DialogResultCallback callback) {
    log.debug("Was asked to show dialog with cause {}", dialogShowCause);
    if (!shouldShowMetricsConsentPopup()) {
      log.debug("Not going to show popup as user either has no-metrics flag (usage reporting: {}) or has seen popup (present:{})", isUsageReportingEnabled(), getHasShownPopupPref().getValue());
      return;
    }

    if (newStatus.isValid()) { //valid persons will be asked
      log.debug("Seems to be valid existing user - will ask for consent");
    } else {
      if (!RebelConf.hasAnyLicensingProperty()) {
        log.debug("Seems to be new user - will not ask for consent");
        return;
      }
      log.debug("Seems to be old user with expired license - will ask for consent");
    }

    // At this point active person or old person with expired license. Will ask for consent.
    resultProvider.openDialog(new DialogResultCallbackImpl(dialogShowCause, callback));
  }

  private void onUserAnswer(boolean userAgreed, DialogShowCause showCause) {
    // Set first, whatever the answer, so shouldShowMetricsConsentPopup is false from now on and no
    // automatic dialog repeats.
    getHasShownPopupPref().setValue(true);

    // Only declining an UPGRADE dialog changes the identity, and only when a hashed id is not
    // already in use.
    if (!userAgreed && showCause == DialogShowCause.UPGRADE && !isUsingEmailHashAsDistinctId()) {
      switchToHashDistinctId();
    }

    if (showCause != DialogShowCause.CONFIGURATION) {
      saveMetricsConsentAnswer(userAgreed, showCause);
      // Example: agreeing to a NEW_ACTIVATION dialog stores consent "true" with that cause and
      // sends PERSONAL_METRICS; declining stores "false" and sends ANONYMOUS_METRICS.
      sendReportingConsent(userAgreed ? State.PERSONAL_METRICS : State.ANONYMOUS_METRICS, showCause, Collections.emptyList());
    }
  }

  private static void switchToHashDistinctId() {
    // The abandoned-profile message, keyed by the installation GUID, is sent before the identifier
    // switches to the hash.
    sendAbandonProfileProperty();
    // Builds an identifier from the last license info and the stored preferences, then asks it to
    // use the hashed id if one can be made.
    MetricsIdentifier alias = new MetricsIdentifier(Watcher.getLastLicensingInfo(), PreferencesWrapper.getInstance().getPrefs());
    alias.useHashDistinctIdIfAvailable();
  }

  private static BooleanPreference getHasShownPopupPref() {
    return PreferencesWrapper.getInstance().getBooleanPref(PREF_HAS_SHOWN_LEGIT_POPUP, false);
  }

  private static void sendReportingConsent(State state, DialogShowCause showCause, List<MessageInterceptor> inteceptors) {
    IdeMetricsInstance.getInstance().sendMessage(new ReportingConsentBuilder(state, System.currentTimeMillis(), showCause), inteceptors);
  }

  private static void sendAbandonProfileProperty() {
    MessageBuilder messageBuilder = new MessageBuilder() {

      // Read once when the builder is created, and returned by the message as its id.
      final String guid = JRebelLicensing.getInstance().getGuid();

      @Override
      public ReportMessage build(Licensing.SDKLicenseInfo sdkLicenseInfo, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
        ReportMessage message = new ReportMessage(MessageType.IdentifyOnly, sdkLicenseInfo) {
          @Override
          public String getId(PreferencesSnapshot preferences) {
            // Overrides the usual id so the message targets the installation GUID, whatever
            // license info is passed in.
            return guid;
          }

          @Override
          public String getDistinctIdType(PreferencesSnapshot preferences) {
            return "installation-guid";
          }
        };
        // The property value is the current time in the date format from MetricsUtil.
        message.add("reporting.abandoned-profile", MetricsUtil.toMixPanelDateFormat(System.currentTimeMillis()));
        return message;
      }
    };
    IdeMetricsInstance.getInstance().sendMessage(messageBuilder);
  }

  private static boolean isUsingEmailHashAsDistinctId() {
    return MetricsIdentifier.isUsingHashDistinctId(PreferencesWrapper.getInstance().getPrefs());
  }

  private static void saveMetricsConsentAnswer(boolean userAgreed, DialogShowCause dialogShowCause) {
    // All three keys are written in one transaction run. Consent is stored as the string "true" or
    // "false", which getConsentPreference later reads as a boolean.
    PreferencesTransaction transaction = new PreferencesTransaction();
    transaction.put("reporting.consent", String.valueOf(userAgreed));
    transaction.put("reporting.consent-type", dialogShowCause.getPrefValue());
    transaction.putLong("reporting.consent-time", System.currentTimeMillis());
    PreferencesWrapper.getInstance().getPrefs().run(transaction);
  }


  static boolean shouldShowMetricsConsentPopup() {
    // The dialog is wanted only while usage reporting is on and the shown flag is still false.
    return isUsageReportingEnabled() && !getHasShownPopupPref().getValue();
  }

  private static BooleanPreference getConsentPreference() {
    return PreferencesWrapper.getInstance().getBooleanPref("reporting.consent", false);
  }

  private static boolean isUsageReportingEnabled() {
    return JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault();
  }

  private MetricsConsent(DialogResultProvider resultProvider) {
    this.resultProvider = resultProvider;
  }

  /**
   * Sets the state and causes all necessary side effects.
   *
   * @param newState The state to be set.
   */
  public static void setState(@NotNull State newState) {
    setState(newState, Collections.emptyList());
  }

  /**
   * Sets the state and causes all necessary side effects.
   *
   * @param newState The state to be set.
   * @return true if the state was changed
   */
  public static boolean setState(@NotNull State newState, List<MessageInterceptor> interceptors) {
    // Compares with the state derived from the stored preferences; an unchanged state sends and
    // saves nothing.
    if (newState == getState()) {
      log.debug("State was not changed - was still {}, not sending anything", newState);
      return false;
    }
    // Order: switch the identity if needed, send the consent message, then save.
    // UsageReportingEnabledFilter passes ReportingConsent messages even when reporting is off.
    if ((newState == State.ANONYMOUS_METRICS) && !isUsingEmailHashAsDistinctId()) {
      switchToHashDistinctId();
    }
    sendReportingConsent(newState, DialogShowCause.CONFIGURATION, interceptors);
    saveState(newState);
    return true;
  }

  static void saveState(@NotNull State newState) {
    // Mapping: NO_METRICS gives reporting off and consent false; ANONYMOUS_METRICS gives reporting
    // on and consent false; PERSONAL_METRICS gives reporting on and consent true. The consent type
    // is always CONFIGURATION.
    boolean personalMetrics = newState == State.PERSONAL_METRICS;
    boolean metricsEnabled = newState != State.NO_METRICS;
    setUsageReporting(metricsEnabled);
    saveMetricsConsentAnswer(personalMetrics, DialogShowCause.CONFIGURATION);
  }

  public static State getState() {
    // A stored consent is ignored while usage reporting is off, so that case always reads as
    // NO_METRICS.
    if (isUsageReportingEnabled()) {
      if (hasPersonalisedMetricsConsent()) {
        return State.PERSONAL_METRICS;
      }
      return State.ANONYMOUS_METRICS;
    }
    return State.NO_METRICS;
  }

  private static void setUsageReporting(boolean usageReportingEnabled) {
    JRebelConfiguration.getDefault().usageReportingEnabled().setValue(usageReportingEnabled);
  }

  private static boolean hasPersonalisedMetricsConsent() {
    return getConsentPreference().getValue();
  }

  public static String getAutoWrappedConsentDialogTextForSwing() {
    return getSwingAutoWrappedText(getConsentMessageIde());
  }

  public static String getAutoWrappedConsentDialogTextForStandalone() {
    // The same body as the IDE text, except the revocation line points to a command-line switch
    // instead of a menu path.
    String text = String.format("JRebel collects various usage and environment data for product improvements and support. This is done by monitoring product usage, user behavior and enabling the JRebel team to gather user feedback, including by contacting users.\n\nUpon collection, collected information is sent to a data collection service for storage and analysis. JRebel does not share your personal data with any third parties. The processing of your personal data is based on your consent. If you disagree, data will be reported anonymously and no personally identifiable data about you will be processed.\n\nThe collected information includes details regarding: user contact information (name, e-mail), system environment, IDE environment, frameworks and tooling, JVM, application server, JRebel licensing data, JRebel usage data, and JRebel settings.\n\n%s\n\n<b>Why should I agree?</b> Agreeing to data processing will help the JRebel team improve the product's user experience and provide better technical support.\n\nDo you agree with JRebel processing personally identifiable usage and environment data?",
      "You can revoke this consent at any time by running \"java -jar jrebel-activation.jar -disable-personal-reporting\".");
    return getSwingAutoWrappedText(text);
  }

  private static String getSwingAutoWrappedText(String consentText) {
    // Newlines become <br> tags before wrapping, so line breaks survive in HTML-rendered Swing
    // text; wrapping uses width 100 with <br> as the break marker.
    String text = StringUtils.replace(consentText, "\n", "<br>");
    return IdeStringUtils.getWrappedText(text, "<br>", 100);
  }


  private static String getConsentMessageIde() {
    return String.format("JRebel collects various usage and environment data for product improvements and support. This is done by monitoring product usage, user behavior and enabling the JRebel team to gather user feedback, including by contacting users.\n\nUpon collection, collected information is sent to a data collection service for storage and analysis. JRebel does not share your personal data with any third parties. The processing of your personal data is based on your consent. If you disagree, data will be reported anonymously and no personally identifiable data about you will be processed.\n\nThe collected information includes details regarding: user contact information (name, e-mail), system environment, IDE environment, frameworks and tooling, JVM, application server, JRebel licensing data, JRebel usage data, and JRebel settings.\n\n%s\n\n<b>Why should I agree?</b> Agreeing to data processing will help the JRebel team improve the product's user experience and provide better technical support.\n\nDo you agree with JRebel processing personally identifiable usage and environment data?", "You can revoke this consent at any time from Help > JRebel > Configuration > Advanced.");
  }

  public static String getAutoWrappedConsentDialogTextForSWT() {
    // SWT text keeps plain newlines, has the bold tags stripped and is not wrapped.
    return getConsentMessageIde().replace("<b>", "").replace("</b>", "");
  }

  /**
   * Implemented by the UI layer, which should pass the user's answer to the callback's onResult.
   */
  public interface DialogResultProvider {
    void openDialog(DialogResultCallback callback);
  }

  public interface DialogResultCallback {
    void onResult(boolean result);
  }

  /**
   * Inner (non-static) class, because it needs the owning instance's executor and onUserAnswer.
   */
  class DialogResultCallbackImpl implements DialogResultCallback {

    private final DialogShowCause cause;
    private final DialogResultCallback callback;

    DialogResultCallbackImpl(DialogShowCause cause, DialogResultCallback callback) {
      this.cause = cause;
      this.callback = callback;
    }

    @Override
    public void onResult(boolean result) {
      log.debug("User response is: {}", result);
      // The answer is handled on the worker, so the caller's callback below can run before the
      // preferences are saved or messages sent.
      executor.execute(() -> onUserAnswer(result, cause));
      callback.onResult(result);
    }
  }

  /**
   * Ordered from least to most data shared; each value maps to a pair of stored settings as in
   * saveState.
   */
  public enum State {
    NO_METRICS,
    ANONYMOUS_METRICS,
    PERSONAL_METRICS
  }
}
