/*
 * Defines the shared base for license handling, where subclasses supply activation, offline/online
 * switching and trial registration. Activation calls go through doActivationAction, which turns
 * the result or exception into a LicensingStatus, reports it to Watcher when applicable and
 * notifies every registered ActivationFinishedListener. Auto trial activation uses the last status
 * Watcher saw and the trial footprint to decide whether a trial may be registered. Static helpers
 * clean up error messages and build the license headers for remoting requests. The listener list
 * is static, so it is shared by all instances.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public abstract class JRebelLicensing {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelLicensing.class);

	protected static final LicensingMessage MSG_LICENSE_EXPIRED = new LicensingMessage("Your JRebel license has expired!");
	protected static final LicensingMessage MSG_NO_VALID_LICENSE = new LicensingMessage("You do not have a valid license!");

	@NotNull
	public static JRebelLicensing getInstance() {
		return Watcher.getInstance().getLicensing();
	}

	public abstract LicensingStatus goOffline(int days) throws Licensing.ActivationException;

	public abstract LicensingStatus goOfflineAuto(int days) throws Licensing.ActivationException;

	public abstract LicensingStatus goOnline() throws Licensing.ActivationException;

	public abstract LicensingStatus activateLicenseToken(final String token, final String email);

	public abstract LicensingStatus activateLicenseFile(final File file);

	@NotNull
	public abstract LicensingStatus getLicensingStatus();

	public abstract boolean isTrialRegistrationAvailable();

	public abstract LicensingStatus registerTrial(TrialRegistrationFormData data);

	public abstract String getGuid();

	public abstract void checkLicenseServerAvailability();

	public abstract void stopLeaseManager();

	public abstract void resendEmailVerification();

	/**
	 * Registers a trial only when the form data is valid and the last status Watcher saw shows no
	 * earlier activation; the GUID from getGuid is copied into the data before registerTrial runs.
	 */
	public void autoActivateTrialIfPossible(TrialRegistrationFormData data) {
		if (data.isDataValidForRegistration()) {
			log.debug("Auto-activation data is available");
			LicensingStatus status = Watcher.getInstance().getLastLicensingStatus();
			if (!hasUserEverActivated(status)) {
				log.debug("Auto-activation applicable");
				data.setGuid(getGuid());
				log.debug("Auto-activating...");
				LicensingStatus result = registerTrial(data);
				log.debug("Auto-activation " + ((result != null && result.isValid()) ? "successful" : "failed"));
			}
		}
	}

	/**
	 * Has previously valid license or currently loading license or previously had registered trial.
	 * @param status already retrieved licensing status
	 * @return true if user has previously activated some licenses
	 */
	public boolean hasUserEverActivated(LicensingStatus status) {
		// Passing true makes an UNKNOWN trial footprint count as activated, so auto-activation is
		// skipped when the footprint cannot be determined.
		return status.hasValidLicenseType() || status.isLoading() || isTrialFootprintDetected(true);
	}

	abstract TrialFootprintState getTrialFootprintState();

	public interface ActivationFinishedListener {

		void onActivationFinished(LicensingStatus licensingStatus);
	}

	/**
	 * A three-valued trial flag: UNKNOWN carries null, so isTrialFootprintDetected must test for
	 * UNKNOWN before unboxing trialUsed.
	 */
	enum TrialFootprintState {
		NO_TRACE(false),
		TRIAL_USED(true),
		UNKNOWN(null);

		private final Boolean trialUsed;

		TrialFootprintState(Boolean trialUsed) {
			this.trialUsed = trialUsed;
		}
	}

	/**
	 * One kind of activation; doActivationAction runs it and turns the returned license info or
	 * thrown exception into a LicensingStatus.
	 */
	protected interface ActivationAction<T> {
		@NotNull
		Licensing.SDKLicenseInfo activate(T licenseInput) throws Licensing.ActivationException;
	}

	public boolean isTrialFootprintDetected(boolean defaultValue) {
		TrialFootprintState trialState = getTrialFootprintState();
		if (trialState == TrialFootprintState.UNKNOWN) {
			return defaultValue;
		} else {
			return trialState.trialUsed;
		}
	}

	@Nullable
	public abstract Calendar getFoundTrialLicenseEndDate();

	/**
	 * Builds a new map on each call; x-rebel-rl-ide is always present, and the license-derived
	 * headers are added only when licenseInfo is non-null.
	 */
	public Map<String, String> getAdditionalHeadersForRemotingRequest(@Nullable Licensing.SDKLicenseInfo licenseInfo, @NotNull String ide) {
		Map<String, String> ret = new HashMap<>();
		ret.put("x-rebel-rl-ide", ide);
		if (licenseInfo != null) {
			addRemotingHeadersFromLicense(licenseInfo, ret);
		}
		return ret;
	}

	private void addRemotingHeadersFromLicense(@NotNull Licensing.SDKLicenseInfo licenseInfo, Map<String, String> ret) {
		ret.put("x-rebel-uid", licenseInfo.getUid());
		ret.put("x-rebel-inst-id", licenseInfo.getGuid());
		ret.put("x-rebel-email", licenseInfo.getEMail());
		ret.put("x-rebel-rl-source", String.valueOf(licenseInfo.getLicenseSource()));
		ret.put("x-rebel-rl-type", String.valueOf(licenseInfo.getLicenseType()));
		ret.put("x-rebel-rl-name", licenseInfo.getLicenseeName());
		ret.put("x-rebel-rl-org", licenseInfo.getLicenseeOrganization());
		ret.put("x-rebel-rl-orderid", licenseInfo.getOrderId());
		// Validity dates are sent as epoch milliseconds and left out when absent.
		if (licenseInfo.getValidFrom() != null) {
			ret.put("x-rebel-rl-validfrom", String.valueOf(licenseInfo.getValidFrom().getTimeInMillis()));
		}
		if (licenseInfo.getValidUntil() != null) {
			ret.put("x-rebel-rl-validuntil", String.valueOf(licenseInfo.getValidUntil().getTimeInMillis()));
		}
	}

	private static final LicensingMessage TXT_INVALID_LICENSE = new LicensingMessage("Not a valid license");
	private static final LicensingMessage TXT_INTERNAL_LICENSING_ERROR = new LicensingMessage("Internal licensing error");

	/**
	 * Always yields a status and notifies the listeners once, in finally. Valid and invalid
	 * responses both go to Watcher. An ActivationException is wrapped into the status and goes to
	 * Watcher only when it signals a pending managed license.
	 */
	@NotNull
	protected <T> LicensingStatus doActivationAction(ActivationAction<T> action,
													 T actionParameters) {

		LicensingStatus result = null;
		try {
			Licensing.SDKLicenseInfo response = action.activate(actionParameters);
			if (response.isValid()) {
				result = new LicensingStatus(response);
			} else {
				result = new LicensingStatus(null, TXT_INVALID_LICENSE);
			}
			Watcher.gotSomeLicensingStatus(result);
		} catch (Licensing.ActivationException e) {
			// wrap the received exception into the returned status
			result = new LicensingStatus(e);

			// if already waiting for approval somewhere, show the waiting thing prepared by static utility
			if (Licensing.ActivationException.isManagedLicensePendingException(e)) {
				Watcher.gotSomeLicensingStatus(result);
			}
		} finally {
			// result is still null only when an unchecked exception was thrown above; listeners
			// then get an internal-error status, but the exception still propagates and nothing is
			// returned.
			if (result == null) {
				result = new LicensingStatus(null, TXT_INTERNAL_LICENSING_ERROR);
			}
			notifyActivationFinishedListeners(result);
		}
		return result;
	}

	/**
	 * Strips the suffix case-insensitively, e.g. "Token invalid. License Server connection
	 * failed." becomes "Token invalid."; a message that is only the suffix stays unchanged rather
	 * than becoming empty, and Locale.ENGLISH keeps the lowercasing independent of the default
	 * locale.
	 */
	public static String removeUnnecessarySuffix(String errorMessage) {
		if (errorMessage == null) {
			return null;
		}

		final String unnecessarySuffix = " License Server connection failed.".toLowerCase(Locale.ENGLISH);
		if (!errorMessage.equalsIgnoreCase(unnecessarySuffix) && errorMessage.toLowerCase(Locale.ENGLISH).endsWith(unnecessarySuffix)) {
			return errorMessage.substring(0, errorMessage.length() - unnecessarySuffix.length());
		}
		return errorMessage;
	}

	/**
	 * Extracts the "content" field from a JSON error response.
	 *
	 * @return the extracted content, or the exception's error message if there is none
	 */
	public static LicensingMessage getActivationExceptionFaultString(Licensing.ActivationException e) {
		if (e.getFaultCode() == 21) {
			return new LicensingMessage("Cannot reactivate, offline seat in use. Click Work online in JRebel configuration to return offline seat.");
		}
		String faultString = e.getErrorText();
		String contentExtractedFromJSON;
		// Null or non-JSON text, a non-object value or a missing content key all throw here and
		// fall back to the exception's own message.
		try {
			contentExtractedFromJSON = ((JSONObject) JSONValue.parse(faultString)).get("content").toString();
		} catch (Exception ex) {
			contentExtractedFromJSON = null;
		}
		return contentExtractedFromJSON == null ? e.getErrorMessage() : new LicensingMessage(contentExtractedFromJSON);
	}

	private void notifyActivationFinishedListeners(LicensingStatus licensingStatus) {
		// Iterates a snapshot of the copy-on-write list, so listeners may register or unregister
		// while being notified.
		for (ActivationFinishedListener listener : activationFinishedListeners) {
			try {
				listener.onActivationFinished(licensingStatus);
			} catch (Exception e) {
				// a failing listener must not keep the others from being notified
				log.error(e);
			}
		}
	}

	/**
	 * Static and copy-on-write, so threads can register listeners and iterate them without
	 * locking.
	 */
	private static final CopyOnWriteArrayList<ActivationFinishedListener> activationFinishedListeners =
			new CopyOnWriteArrayList<ActivationFinishedListener>();

	public static void addActivationFinishedListener(ActivationFinishedListener listener) {
		log.info("addActivationFinishedListener " + listener);
		// addIfAbsent keeps each listener registered at most once, so it is notified once per
		// activation.
		activationFinishedListeners.addIfAbsent(listener);
	}

	public static void removeActivationFinishedListener(ActivationFinishedListener listener) {
		log.info("removeActivationFinishedListener " + listener);
		activationFinishedListeners.remove(listener);
	}
}
