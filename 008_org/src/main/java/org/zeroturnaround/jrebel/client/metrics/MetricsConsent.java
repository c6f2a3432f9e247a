package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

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
import org.zeroturnaround.javarebel.reporting.model.MetricsSDKLicenseInfoWrapper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.message.ReportingConsentBuilder;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * Decides when to show the metrics consent dialog, stores the user's answer and the metrics state,
 * and provides the consent texts for the IDE dialogs.
 */
public class MetricsConsent {
	private static final Log log = JRebelClientAdapter.getInstance().getLogger(MetricsConsent.class);
	/**
	 * Holds the single instance. init fills it once, reset clears it, and getInstance throws while
	 * it is empty.
	 */
	private static final AtomicReference<MetricsConsent> instance = new AtomicReference<MetricsConsent>();

	private static final String PREF_HAS_SHOWN_LEGIT_POPUP = "ide.metrics-consent.popup-shown";
	private final DialogResultProvider resultProvider;

	public static void init(DialogResultProvider resultProvider) {
		// If two threads both pass the null check, only the winner of compareAndSet registers the
		// licence listener; the other returns without an error.
		if (instance.get() == null) {
			if (instance.compareAndSet(null, new MetricsConsent(resultProvider)))
				instance.get().listenForInitialStatus();
		} else {
			// A second init after a successful one always throws; reset must come first to replace
			// the instance.
			throw new IllegalStateException("Instance already initialized");
		}
	}

	public static MetricsConsent getInstance() {
		if (instance.get() == null)
			throw new IllegalStateException("Instance not initialized");

		return instance.get();
	}

	/**
	 * Clears the instance so init may run again; the listener added by the previous instance's
	 * init is not unregistered here.
	 */
	public static void reset() {
		instance.set(null);
	}

	private void listenForInitialStatus() {
		// Reacts to the first real licence status with the UPGRADE cause. The empty callback drops
		// the answer because onUserAnswer saves and reports it anyway.
		Watcher.getInstance().listenForRealLicenseStatusOnce(newStatus -> {
			showDialogIfRequired(newStatus, DialogShowCause.UPGRADE, result -> {

			});
		});
	}

	/**
	 * Shows the popup only if it has been shown before or there is a valid license.
	 * @param callback the callback
	 * @return whether we had shown anything or not.
	 */
	public boolean showDialogIfPossible(DialogResultCallback callback) {
		// Unlike showDialogIfRequired, this ignores the usage reporting setting. With the
		// CONFIGURATION cause, onUserAnswer only marks the popup as shown and neither saves nor
		// reports the answer, so acting on it is left to the callback.
		if (!getHasShownPopupPref().getValue() && !Watcher.getInstance().hasValidLicense()) {
			// Proceed only with a valid license or if the popup has been seen before.
			return false;
		}

		resultProvider.openDialog(new DialogResultCallbackImpl(DialogShowCause.CONFIGURATION, callback));
		return true;
	}

	/**
	 * Showing the "new" popup
	 */
	public void showDialogIfRequired() {
		// The answer is dropped here; onUserAnswer still records it.
		showDialogIfRequired(Watcher.getInstance().getLastLicensingStatus(), DialogShowCause.NEW_ACTIVATION, result ->{});
	}


	/**
	 * Showing the "new" popup
	 */
	public void showDialogIfRequired(DialogResultCallback callback) {
		showDialogIfRequired(Watcher.getInstance().getLastLicensingStatus(), DialogShowCause.NEW_ACTIVATION, callback);
	}

	/**
	 * Shows the dialog if usage reporting is enabled, the popup has not been shown yet and the user either has a valid
	 * license or has some licensing property set.
	 * @param newStatus the licensing status to decide on.
	 * @param dialogShowCause the cause for the dialog to be shown.
	 * @param callback the callback with the answer.
	 */
	private void showDialogIfRequired(LicensingStatus newStatus, DialogShowCause dialogShowCause, DialogResultCallback callback) {
		// The gates run in order: usage reporting on and popup unseen, then either a valid status
		// or, with an invalid one, at least one licensing property.
		log.debug("Was asked to show dialog with cause {}", dialogShowCause);

		if (!shouldShowMetricsConsentPopup()) {
			log.debug("Not going to show popup as user either has no-metrics flag (usage reporting: {}) or has seen popup (present:{})", isUsageReportingEnabled(), getHasShownPopupPref().getValue());
			return;
		}

		if (newStatus.isValid()) {
			log.debug("Seems to be valid existing user - will ask for consent");
		} else if (!RebelConf.hasAnyLicensingProperty()) {
			// An invalid status with no licensing property at all counts as a new user and gets no
			// dialog.
			log.debug("Seems to be new user - will not ask for consent");
			return;
		} else {
			log.debug("Seems to be old user with expired license - will ask for consent");
		}

		resultProvider.openDialog(new DialogResultCallbackImpl(dialogShowCause, callback));
	}

	private void onUserAnswer(boolean userAgreed, DialogShowCause showCause) {
		// Set first, so the automatic popup is never offered again, whatever the answer or cause.
		getHasShownPopupPref().setValue(true);

		// If the user declines on upgrade, switch to the hash distinct id unless it is already used.
		if (!userAgreed && showCause == DialogShowCause.UPGRADE && !isUsingEmailHashAsDistinctId()) {
			// Only a decline with the UPGRADE cause switches the distinct id here; declines with
			// other causes keep the current id.
			switchToHashDistinctId();
		}

		if (showCause != DialogShowCause.CONFIGURATION) {
			// Save the answer and report the consent for every cause except configuration.
			saveMetricsConsentAnswer(userAgreed, showCause);

			// Agreement maps to PERSONAL_METRICS and a decline maps to ANONYMOUS_METRICS; this
			// path never produces NO_METRICS.
			sendReportingConsent(userAgreed ? State.PERSONAL_METRICS : State.ANONYMOUS_METRICS, showCause, Collections.emptyList());
		}
	}

	private static void switchToHashDistinctId() {
		// The abandon message goes out under the installation guid before the identifier is
		// switched to the hash id.
		sendAbandonProfileProperty();
		MetricsSDKLicenseInfoWrapper metricsLicenseInfo = new MetricsSDKLicenseInfoWrapper(Watcher.getInstance().getLastLicensingInfo());
		MetricsIdentifier alias = new MetricsIdentifier(metricsLicenseInfo, PreferencesWrapper.getInstance().getPrefs());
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
			// The guid is read when this builder is created, not when build runs.
			final String guid = Watcher.getInstance().getLicensing().getGuid();

			@Override
			public ReportMessage build(Licensing.SDKLicenseInfo sdkLicenseInfo, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {

				ReportMessage message = new ReportMessage(MessageType.IdentifyOnly, sdkLicenseInfo) {
					@Override
					public String getId(PreferencesSnapshot preferences) {
						return guid;
					}

					@Override
					public String getDistinctIdType(PreferencesSnapshot preferences) {
						return "installation-guid";
					}
				};

				// Marks the guid-keyed profile with the time it was abandoned.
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
		PreferencesTransaction ptx = new PreferencesTransaction();
		// All three keys are written by one transaction. reporting.consent is the same key
		// getConsentPreference reads, which defaults to false.
		ptx.put("reporting.consent", String.valueOf(userAgreed));
		ptx.put("reporting.consent-type", dialogShowCause.getPrefValue());
		ptx.putLong("reporting.consent-time", System.currentTimeMillis());
		PreferencesWrapper.getInstance().getPrefs().run(ptx);
	}

	static boolean shouldShowMetricsConsentPopup() {
		return isUsageReportingEnabled() && !getHasShownPopupPref().getValue();
	}

	private static BooleanPreference getConsentPreference() {
		return PreferencesWrapper.getInstance().getBooleanPref("reporting.consent", false);
	}

	/**
	 * Just a shortcut for usage-reporting value
	 * @return the state of usage reporting
	 */
	private static boolean isUsageReportingEnabled() {
		return JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault();
	}




	// ------------------------------------------------------------------------------
	// State management
	// ------------------------------------------------------------------------------
	private MetricsConsent(DialogResultProvider resultProvider) {
		this.resultProvider = resultProvider;
	}

	/**
	 * Changes the metrics state, reported with the CONFIGURATION cause.
	 * @param newState the new state of metrics.
	 */
	public static void setState(State newState) {
		setState(newState, Collections.emptyList());
	}


	/**
	 * Changes the metrics state, reported with the CONFIGURATION cause.
	 * @param newState the new state of metrics.
	 * @param interceptors the interceptors to apply before sending state metrics message.
	 * @return true if the state was changed and hence all logic was executed, or false if state was left the same
	 */
	public static boolean setState(State newState, List<MessageInterceptor> interceptors) {
		// Compares against the state derived from current settings; an unchanged state sends and
		// saves nothing.
		if (newState == getState()) {
			log.debug("State was not changed - was still {}, not sending anything", newState);
			return false;
		}

		// The id switch happens before the consent message is sent. Choosing PERSONAL_METRICS
		// later never switches back.
		if (newState == State.ANONYMOUS_METRICS && !isUsingEmailHashAsDistinctId()) {
			// Anonymous metrics chosen: abandon the current profile and switch to the hash distinct id.
			switchToHashDistinctId();
		}

		// The message is sent before saveState changes usage reporting. ReportingConsent messages
		// pass UsageReportingEnabledFilter either way.
		sendReportingConsent(newState, DialogShowCause.CONFIGURATION, interceptors);
		saveState(newState);
		return true;
	}

	/**
	 * Saves the state of metrics consent without sending any events.
	 *
	 * @param newState
	 *            the new state of metrics.
	 */
	static void saveState(State newState) {
		// NO_METRICS means reporting off and consent false. ANONYMOUS_METRICS means on and false.
		// PERSONAL_METRICS means on and true. The cause is always saved as CONFIGURATION.
		boolean personalMetrics = newState == State.PERSONAL_METRICS;
		boolean metricsEnabled = newState != State.NO_METRICS;
		setUsageReporting(metricsEnabled);
		MetricsConsent.saveMetricsConsentAnswer(personalMetrics, DialogShowCause.CONFIGURATION);
	}

	/**
	 * Usage reporting off means NO_METRICS whatever the stored consent; the consent key only
	 * splits the enabled case.
	 */
	public static State getState() {
		if (isUsageReportingEnabled()) {
			if (hasPersonalisedMetricsConsent()) {
				return State.PERSONAL_METRICS;
			} else {
				return State.ANONYMOUS_METRICS;
			}
		}
		return State.NO_METRICS;
	}

	private static void setUsageReporting(boolean usageReportingEnabled) {
		JRebelConfiguration.getDefault().usageReportingEnabled().setValue(usageReportingEnabled);
	}

	private static boolean hasPersonalisedMetricsConsent() {
		return getConsentPreference().getValue();
	}

	public enum State {
		NO_METRICS, ANONYMOUS_METRICS, PERSONAL_METRICS
	}


	// ------------------------------------
	// Text (Swing)
	// ------------------------------------
	/**
	 * The IDE consent text for Swing.
	 * @return the text, auto-wrapped for consumption by IDE frameworks
	 */
	public static String getAutoWrappedConsentDialogTextForSwing() {
		return getSwingAutoWrappedText(getConsentMessageIde());
	}

	public static String getAutoWrappedConsentDialogTextForStandalone() {
		final String messageStandalone = "JRebel collects various usage and environment data for product improvements and support. This is done by monitoring product usage, user behavior and " +
				"enabling the JRebel team to gather user feedback, including by contacting users.\n\nUpon collection, collected information is sent to a data collection service for storage and analysis. " +
				"JRebel does not share your personal data with any third parties. The processing of your personal data is based on your consent. If you disagree, data will be reported anonymously and no " +
				"personally identifiable data about you will be processed.\n\n" +
				"The collected information includes details regarding: user contact information (name, e-mail), system environment, IDE environment, frameworks and tooling, JVM, application server, JRebel licensing data, " +
				"JRebel usage data, and JRebel settings.\n\n%s\n\n" +
				"<b>Why should I agree?</b> Agreeing to data processing will help the JRebel team improve the product's user experience and provide better technical support.\n\nDo you agree " +
				"with JRebel processing personally identifiable usage and environment data?";

		// The %s slot takes the command-line revoke hint; the IDE text puts a menu path there
		// instead.
		String text = String.format(messageStandalone, "You can revoke this consent at any time by running \"java -jar jrebel-activation.jar -disable-personal-reporting\".");
		return getSwingAutoWrappedText(text);
	}


	private static String getSwingAutoWrappedText(String consentText) {
		// Newlines are replaced by <br> before wrapping, the same marker passed to getWrappedText.
		return IdeStringUtils.getWrappedText(consentText.replace("\n", "<br>"), "<br>", 100);
	}

	private static String getConsentMessageIde() {
		final String messageIde = "JRebel collects various usage and environment data for product improvements and support. This is done by monitoring product usage, user behavior and " +
				"enabling the JRebel team to gather user feedback, including by contacting users.\n\nUpon collection, collected information is sent to a data collection service for storage and analysis. " +
				"JRebel does not share your personal data with any third parties. The processing of your personal data is based on your consent. If you disagree, data will be reported anonymously and no " +
				"personally identifiable data about you will be processed.\n\n" +
				"The collected information includes details regarding: user contact information (name, e-mail), system environment, IDE environment, frameworks and tooling, JVM, application server, JRebel licensing data, " +
				"JRebel usage data, and JRebel settings.\n\n%s\n\n" +
				"<b>Why should I agree?</b> Agreeing to data processing will help the JRebel team improve the product's user experience and provide better technical support.\n\nDo you agree " +
				"with JRebel processing personally identifiable usage and environment data?";

		return String.format(messageIde, "You can revoke this consent at any time from Help > JRebel > Configuration > Advanced.");
	}

	/**
	 * The IDE consent text for SWT, without bold tags.
	 * @return the text for consumption by IDE frameworks
	 */
	public static String getAutoWrappedConsentDialogTextForSWT() {
		// Drops the bold tags but keeps plain newlines and does no wrapping.
		return getConsentMessageIde().replace("<b>", "").replace("</b>", "");
	}

	public interface DialogResultProvider {
		void openDialog(DialogResultCallback callback);
	}

	public interface DialogResultCallback {
		void onResult(boolean result);
	}

	/**
	 * Implementation of DialogResultCallback with custom functionality in place.
	 */
	private class DialogResultCallbackImpl implements DialogResultCallback {
		/**
		 * Decides what onUserAnswer saves and sends for this answer.
		 */
		private final DialogShowCause cause;
		private final DialogResultCallback callback;

		DialogResultCallbackImpl(DialogShowCause cause, DialogResultCallback callback) {
			this.cause = cause;
			this.callback = callback;
		}

		@Override
		public void onResult(boolean result) {
			log.debug("User response is: {}", result);
			// onUserAnswer runs later on the shared executor, so the caller's callback may run
			// before the preferences and messages are written.
			SharedScheduler.getExecutor().execute(() -> onUserAnswer(result, cause));
			callback.onResult(result);
		}
	}

}
