/*
 * Adapts an SDK licensing object to the client's LicensingStatus model. Activation by token, by
 * file, by a confirmed pending request, or by online trial registration calls doActivationAction
 * and yields a LicensingStatus. Status queries first check the Watcher's last known status, so a
 * pending or failed email activation is not replaced by a plain SDK lookup. Trial registration and
 * a cached availability ping call an HTTP JSON API through getApiJsonResponse. Valid evaluation
 * activations send a connectivity metric, and a static listener sends an activation metric and
 * stores reporting failures on the license as extra properties.
 */
package org.zeroturnaround.jrebel.client.licensing;

import com.talnolio.javarebel.SDKLicensingImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpGet;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.bundled.org.apache.http.util.EntityUtils;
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

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelLicensingImpl.class);

	/**
	 * Pings the trial registration endpoint with a "?ping" suffix: a reply with status 0 gives
	 * true, and any other status or any exception gives false. The callable is wrapped in a keeper
	 * built with a two-minute period in milliseconds and a false argument.
	 */
	private static final CachedValueKeeper<Boolean> TRIAL_API_ACCESSIBILITY_FLAG = new CachedValueKeeper<Boolean>(TimeUnit.MINUTES.toMillis(2), false, new Callable<Boolean>() {
		public Boolean call() {
			try {
				JSONObject jsonObject = getApiJsonResponse(log, HeadlessTrialAPI.JREBEL_ONLINE_REGISTRATION + "?ping");
				// A missing status field yields null, and unboxing it in the comparison throws,
				// which the catch turns into false; an HTTP 503 reply becomes status 503 and also
				// gives false.
				Long status = (Long) jsonObject.get("status");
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

	static {
		// The listener holds its own instance, created during class initialization, only so it can
		// call sendActivationMessageIfValid with each finished activation status.
		addActivationFinishedListener(new ActivationFinishedListener() {

			private final JRebelLicensingImpl impl = new JRebelLicensingImpl();

			@Override
			public void onActivationFinished(LicensingStatus licensingStatus) {
				impl.sendActivationMessageIfValid(licensingStatus);
			}

		});
	}

	/**
	 * Each instance owns its own SDK licensing object, and every licensing operation below
	 * delegates to it.
	 */
	private final Licensing licensing = new SDKLicensingImpl();

	public JRebelLicensingImpl() {}

	/**
	 * After the SDK switches mode, the fresh status comes from getLicensingStatus, so the Watcher
	 * is updated too; ActivationException propagates unchanged.
	 */
	public LicensingStatus goOffline(int days) throws Licensing.ActivationException {
		licensing.goOffline(days);
		return getLicensingStatus();
	}

	public LicensingStatus goOfflineAuto(int days) throws Licensing.ActivationException {
		licensing.goOfflineAuto(days);
		return getLicensingStatus();
	}

	public LicensingStatus goOnline() throws Licensing.ActivationException {
		licensing.goOnline();
		return getLicensingStatus();
	}

	public LicensingStatus activateLicenseToken(String licenseToken, String email) {
		// Removes CR and LF so a token pasted across lines is rejoined, e.g. "AB\r\nCD" becomes
		// "ABCD"; a null email becomes "" through trimToEmpty.
		licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
		String userEmail = StringUtils.trimToEmpty(email);
		// A valid evaluation result is treated as an offline trial and reported with isOffline
		// true.
		return processOfflineTrial(doActivationAction(license -> licensing.activateFromKey(license, userEmail), licenseToken));
	}

	@NotNull
	public LicensingStatus activateLicenseFile(File licenseFile) {
		// File activation skips trial post-processing, so it never sends a connectivity message.
		return doActivationAction(licensing::activateFromFile, licenseFile);
	}

	@NotNull
	public LicensingStatus getLicensingStatus() {
		log.debug("getLicensingStatus()");
		LicensingStatus status;
		status = doCarefulWithFirstVersionOfLS3();
		// Recording the status with the Watcher makes it the lastKnownStatus that the next call
		// compares against.
		Watcher.gotSomeLicensingStatus(status);
		return status;
	}

	@NotNull
	private LicensingStatus doCarefulWithFirstVersionOfLS3() {
		LicensingStatus lastKnownStatus;
		log.trace("doCarefulWithFirstVersionOfLS3");
		lastKnownStatus = Watcher.getLastLicensingStatus();
		log.trace("lastKnownStatus {}", lastKnownStatus);
		LicensingStatus futureStatus;
		if (lastKnownStatus.hasActivationStatus()) {
			ActivationStatus lastActivationStatus = lastKnownStatus.getActivationStatus();
			if (lastActivationStatus.isPending()) {
				ActivationStatus activationStatus = getActivationStatus();
				if (activationStatus.isConfirmed() || activationStatus.isActivated()) {
					futureStatus = getLicensingStatusDirectly();
					doActivateFromPendingLsClient(futureStatus);
				} else {
					return new LicensingStatus(lastKnownStatus.license, activationStatus);
				}
			} else if (lastActivationStatus.isTimeout() || lastActivationStatus.isConfirmationEmailFailed()) {
				return lastKnownStatus;
			} else {
				futureStatus = getLicensingStatusDirectly();
			}
		} else {
			futureStatus = getLicensingStatusDirectly();
		}
		return futureStatus;
	}

	private void doActivateFromPendingLsClient(LicensingStatus licensingStatus) {
		if (!licensingStatus.isValid()) {
			return;
		}
		// The identity action passes the already-current license through doActivationAction, so
		// the shared activation handling also runs for a license confirmed while pending; invalid
		// statuses are skipped above.
		doActivationAction(license -> license, licensingStatus.license);
	}

	@NotNull
	private LicensingStatus getLicensingStatusDirectly() {
		log.debug("getLicensingStatus");
		try {
			Licensing.SDKLicenseInfo info = licensing.getCurrentLicense();
			if (info.isValid()) {
				return new LicensingStatus(info);
			} else {
				// A null error message, or the SDK's generic "no license found" text, is replaced
				// with MSG_NO_VALID_LICENSE; any other SDK message is kept.
				LicensingMessage msg = info.getErrorMessage();
				if (msg == null) {
					msg = MSG_NO_VALID_LICENSE;
				} else if ("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND".equals(msg.getText())) {
					msg = MSG_NO_VALID_LICENSE;
				}
				return new LicensingStatus(info, msg);
			}
		} catch (Licensing.ExpiredLicenseException ex) {
			// An expired license keeps its license info but carries MSG_LICENSE_EXPIRED instead of
			// the exception's text.
			return new LicensingStatus(ex.getLicenseInfo(), MSG_LICENSE_EXPIRED);
		} catch (Licensing.ActivationException ex) {
			log.debug("got ActivationException with faultCode: {}", ex.getFaultCode());
			return new LicensingStatus(ex);
		}
	}

	@Override
	TrialFootprintState getTrialFootprintState() {
		try {
			// A normal return means no trial trace; fault 19 maps to TRIAL_USED and any other
			// fault maps to UNKNOWN.
			licensing.wasEvalHere();
			return TrialFootprintState.NO_TRACE;
		} catch (Licensing.ActivationException ex) {
			if (ex.getFaultCode() == 19) {
				return TrialFootprintState.TRIAL_USED;
			}
			return TrialFootprintState.UNKNOWN;
		}
	}

	@Nullable
	public Calendar getFoundTrialLicenseEndDate() {
		try {
			// A normal return falls through to the final IllegalStateException, and only fault 11
			// or a parsable fault 19 returns.
			licensing.getTrialEnd();
		} catch (Licensing.ActivationException ex) {
			if (ex.getFaultCode() == 11) {
				return null;
			} else if (ex.getFaultCode() == 19) {
				// the error text carries the trial end time as hex milliseconds
				try {
					Calendar newcal = Calendar.getInstance();
					// The text is parsed in base 16, e.g. "3e8" gives 1000 ms after the epoch; a
					// parse failure is swallowed and ends at the final throw.
					newcal.setTimeInMillis(Long.parseLong(ex.getErrorText(), 16));
					return newcal;
				} catch (Exception e) {
				}
			} else {
				throw new IllegalStateException(); // strange fault
			}
		}

		throw new IllegalStateException();
	}

	@SuppressWarnings("RedundantIfStatement")
	@NotNull
	private ActivationStatus getActivationStatus() {
		log.debug("getActivationStatus()");
		// The exception object is not thrown here; it only carries the pending fault code and
		// message into ActivationStatus.
		Licensing.ActivationException status = licensing.getPendingStatus();
		log.debug("Got activation status: {}", status.getErrorMessage());
		return new ActivationStatus(status.getFaultCode(), status.getErrorMessage());
	}

	@Override
	public boolean isTrialRegistrationAvailable() {
		try {
			// Any exception raised by the cache is reported as unavailable rather than propagated.
			return TRIAL_API_ACCESSIBILITY_FLAG.get();
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public LicensingStatus registerTrial(TrialRegistrationFormData data) {
		final String registeredVia = data.getRegisteredVia();
		// The request URL is the registration base, then data.toString(), then
		// "&registered_via=..." only when a source is set.
		final String jsonRequestUrl = HeadlessTrialAPI.JREBEL_ONLINE_REGISTRATION + data.toString() + (registeredVia != null ? "&registered_via=" + registeredVia : "");
		return processOnlineTrial(doActivationAction(new ActivationAction<String>() {
			@NotNull
			public Licensing.SDKLicenseInfo activate(String licenseInput) throws Licensing.ActivationException {
				String overriddenMessage = null;
				try {
					JSONObject jsonObject = getApiJsonResponse(licenseInput);
					Long status = (Long) jsonObject.get("status");
					String trialToken = (String) jsonObject.get("content");
					// Success needs status 0 and a non-null content field, which holds the trial
					// token; any other reply is thrown as fault 3 carrying the reply's JSON text.
					if ((status != 0) || (trialToken == null)) {
						log.debug(jsonObject.toJSONString());
						throw new Licensing.ActivationException(3, null, new LicensingMessage(jsonObject.toJSONString()));
					}

					if (registeredVia != null) {
						// The registration source is saved as a preference only after a successful
						// reply and before the token is activated.
						PreferencesWrapper.getInstance().getStringPref("registered-via", null).setValue(registeredVia);
					}
					return licensing.activateFromKey(trialToken, null);
				}
				catch (Exception e) {
					overriddenMessage = e.getMessage();
					if (e instanceof Licensing.ActivationException) {
						Licensing.ActivationException ae = (Licensing.ActivationException) e;
						log.debug("Failed to register trial: " + ae.getFaultCode() + ". " + ae);
						if (18==ae.getFaultCode()) {
							overriddenMessage = "Email address '" + data.getEmail() + "' has already been used." + " \"status\":-4";
						}
					}
					log.debug("Failed to register trial: " + e.toString());
					throw new Licensing.ActivationException(3, null, new LicensingMessage(overriddenMessage));
				}
			}
		}, jsonRequestUrl));
	}

	@Override
	public String getGuid() {
		return licensing.getGuid();
	}

	@Override
	public void checkLicenseServerAvailability() {
		licensing.checkLicenseServerAvailability();
	}

	/**
	 * Protected so subclasses can replace the HTTP call used by registerTrial; the static ping
	 * path does not go through it.
	 */
	protected JSONObject getApiJsonResponse(String url) throws IOException, ParseException {
		return getApiJsonResponse(log, url);
	}

	private static JSONObject getApiJsonResponse(Log log, String url) throws IOException, ParseException {
		if (url == null) {
			// A null URL returns status -1 with "Empty URL" and makes no network call.
			return makeJsonResponse(-1, "Empty URL");
		}
		log.trace("getApiJsonResponse url=" + url);
		// A new client is built for each request and closed on both the non-200 and the parsing
		// return paths.
		CloseableHttpClient httpclient = new HttpClientBuilder().build();
		HttpResponse response = httpclient.execute(new HttpGet(url));
		int statusCode = response.getStatusLine().getStatusCode();
		log.debug(url + " - status:" + statusCode);
		if (statusCode != 200) {
			httpclient.close();
			// A non-200 reply becomes a status/content object, e.g. 404 gives {status: 404,
			// content: "Not Found"}, which callers treat as a failure because the status is not 0.
			return makeJsonResponse(statusCode, response.getStatusLine().getReasonPhrase());
		}
		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		try {
			StringBuilder result = new StringBuilder();
			String line = "";
			while ((line = rd.readLine()) != null) {
				// Lines are concatenated without separators, which keeps valid JSON but drops line
				// breaks inside string values.
				result.append(line);
			}
			EntityUtils.consume(response.getEntity());
			log.trace("result " + result.toString());
			return (JSONObject) new JSONParser().parse(result.toString());
		}
		finally {
			IOUtils.closeQuietly(rd);
			httpclient.close();
		}
	}

	// Creates json object with `status` and 'content' fields.
	protected static JSONObject makeJsonResponse(long statusCode, String content) {
		JSONObject result = new JSONObject();
		// The status is stored as a boxed Long, matching the (Long) casts that callers apply to
		// the status field.
		result.put("status", statusCode);
		result.put("content", content);
		return result;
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

	/**
	 * True only for a non-null, valid result whose license type is EVALUATION.
	 */
	private boolean isValidEvaluation(LicensingStatus result) {
		return result != null && result.isValid() && LicenseType.EVALUATION == result.license.getLicenseType();
	}

	private void sendConnectivityMessage(boolean isOffline) {
		log.info("Sending connectivity message");

		Metrics metrics = IdeMetricsInstance.getInstance();
		metrics.sendConnectivityMessage(isOffline);
	}

	public void sendActivationMessageIfValid(LicensingStatus licensingStatus) {
		Licensing.SDKLicenseInfo info = licensingStatus.license;
		// A missing or invalid license sends nothing and leaves its extra properties untouched.
		if (info != null && info.isValid()) {
			// reporting errors are stored on the license as extra properties
			info.setExtra(sendActivationMessage(info));
		}
	}

	private Properties sendActivationMessage(Licensing.SDKLicenseInfo info) {
		final Properties errors = new Properties();

		log.info("Sending activation message");

		Metrics metrics = IdeMetricsInstance.getInstance();
		// Each interceptor records its own label in errors when its report fails, so an empty
		// Properties object means both reports went through.
		metrics.sendActivationMessage(
				info,
				getExtraPropertiesForActivation(),
				errorCapturingInterceptor(errors, "mixpanel-browser-issue"),
				errorCapturingInterceptor(errors, "mixpanel-core-issue"));

		return errors;
	}

	private MessageInterceptor errorCapturingInterceptor(final Properties errors, final String label) {
		return new AroundInterceptor() {
			@Override
			protected void onFailure(ReportMessage message, Exception e) {
				// When the exception has no message, its class name is stored so the label is
				// never mapped to null.
				errors.setProperty(label, e.getMessage() != null ? e.getMessage() : e.getClass().getName());
			}
		};
	}

	@NotNull
	private Map<String, Object> getExtraPropertiesForActivation() {
		return JRebelClientAdapter.getInstance().getClientSettings().getMetricsProperties();
	}

}
