/*
 * Builds a signed PUT that attaches the user's comment and diagnostic metadata to a file named by
 * the file_name field of a JSON response. The body gathers license details from the last licensing
 * info, the first recorded application server and the client settings. Each value is added only
 * when it is non-empty. As with the other requests, the put is built and signed in the
 * constructor, and send executes it unchanged.
 */
package org.zeroturnaround.jrebel.ide.common.support.request;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainer;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainerManager;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;

public class ZtFridgeRequest extends AbstractRequest {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(ZtFridgeRequest.class);

	private final HttpPut put;

	public ZtFridgeRequest(@NotNull SupportDataSender.IDE ide, @NotNull JSONObject responseJson, @NotNull String comment) throws IOException {
		super(ide);
		this.put = createZtFridgePut(responseJson, comment);
	}

	private HttpPut createZtFridgePut(@NotNull JSONObject responseJson, @NotNull String comment) throws IOException {
		String fileName = (String) responseJson.get("file_name");

		if (fileName == null) {
			throw new IOException("There is no filename in response");
		}

		// getUrl ends with the bucket name, so the target is base, fridge/, bucket, a slash and
		// the file name. For example, a file a.zip in production becomes
		// fridge/jr-support-tickets/a.zip after the base.
		HttpPut fridgePutRequest = new HttpPut(getUrl("fridge/") + "/" + fileName);

		JSONObject body = new JSONObject();
		body.put("comment", comment);

		// A NullPointerException while collecting metadata is logged and swallowed. Fields added
		// before it stay in the body, and the request is still signed and built.
		try {
			addMetadata(body);
		} catch (NullPointerException e) {
			log.error("Caught unexpected NPE, will continue as this is non fatal, but please report anyway! {}", e);
		}

		setHmacAuth(fridgePutRequest, body);
		// This entity uses UTF-8, unlike ZtAwsRequest's ASCII one, because the comment here is
		// sent as plain text rather than Base64.
		fridgePutRequest.setEntity(new StringEntity(body.toJSONString(), StandardCharsets.UTF_8));

		return fridgePutRequest;
	}

	@Override
	@NotNull
	public ConsumedHttpResponse send() throws Exception {
		log.debug("Sending optional metadata to Fridge");
		return doSend(put);
	}

	@NotNull
	public HttpPut getPut() {
		return put;
	}

	@SuppressWarnings("unchecked")
	private void addMetadata(@NotNull JSONObject json) {
		Licensing.SDKLicenseInfo lastLicensingInfo = Watcher.getLastLicensingInfo();
		if (lastLicensingInfo != null) {
			putIfNotNull("first-name", lastLicensingInfo.getFirstName(), json);
			putIfNotNull("last-name", lastLicensingInfo.getLastName(), json);
			putIfNotNull("email", lastLicensingInfo.getEMail(), json);
			putIfNotNull("organization", lastLicensingInfo.getLicenseeOrganization(), json);
			// join returns null for null ids, and putIfNotNull then skips the key.
			putIfNotNull("zero-ids", StringUtils.join(lastLicensingInfo.getZeroIds(), ","), json);
			putIfNotNull("license-uid", lastLicensingInfo.getUid(), json);
			putIfNotNull("license-type", getLicenseType(lastLicensingInfo), json);
			// Lowercasing uses Locale.US so the result does not depend on the default locale. A
			// source code that reads "null" in any case is dropped by nullFilter.
			putIfNotNull("license-source", nullFilter(StringUtils.lowerCase(getLicenseSource(lastLicensingInfo), Locale.US)), json);
		}

		UsedContainer appServer = getFirstAppServer();
		if (appServer != null) {
			putIfNotNull("app-server", niceCase(appServer.name), json);
			putIfNotNull("app-server-version", appServer.version, json);
		}

		JRebelClientSettings jRebelClientSettings = JRebelClientAdapter.getInstance().getClientSettings();
		if (jRebelClientSettings != null) {
			putIfNotNull("jrebel-version", jRebelClientSettings.getCoreVersion(), json);
			putIfNotNull("ide-plugin-version", jRebelClientSettings.getIdePluginVersion(), json);
			putIfNotNull("ide", niceCase(jRebelClientSettings.getIdeName()), json);
			putIfNotNull("ide-product", jRebelClientSettings.getIdeProduct(), json);
			putIfNotNull("ide-version", jRebelClientSettings.getIdeVersion(), json);
			putIfNotNull("ide-platform-version", jRebelClientSettings.getIdePlatformVersion(), json);
		}
	}

	private String getLicenseSource(Licensing.SDKLicenseInfo lastLicensingInfo) {
		// A license server guid of CLS marks the license as ZTLM, which is reported as "ztlm"
		// after lowercasing.
		if (isZtlmLicense(lastLicensingInfo)) {
			return "ZTLM";
		}
		return lastLicensingInfo.getLicenseSource().getCode();
	}

	private String getLicenseType(Licensing.SDKLicenseInfo lastLicensingInfo) {
		// Order matters: the CLS guid check wins over the SERVER source. Other licenses report
		// their lowercased type name, so a constant FOO_BAR becomes foo_bar.
		if (isZtlmLicense(lastLicensingInfo)) {
			return "hosted";
		} else if (lastLicensingInfo.getLicenseSource() == LicenseSource.SERVER) {
			return "managed";
		}
		return StringUtils.lowerCase(lastLicensingInfo.getLicenseType().name(), Locale.US);
	}

	private boolean isZtlmLicense(Licensing.SDKLicenseInfo lastLicensingInfo) {
		return "CLS".equals(lastLicensingInfo.getLicenseServerGuid());
	}

	private String niceCase(String value) {
		// Lowercases the value, then capitalizes its first letter, so TOMCAT becomes Tomcat. A
		// null value stays null and is skipped by putIfNotNull.
		return StringUtils.capitalize(StringUtils.lowerCase(value));
	}

	private UsedContainer getFirstAppServer() {
		UsedContainerManager manager = new UsedContainerManager(PreferencesWrapper.getInstance().getPrefs());
		UsedContainer[] usedContainers = manager.getUsedContainers();
		// A null or empty container list means the app-server fields are omitted.
		if (usedContainers == null || usedContainers.length == 0) {
			return null;
		}
		return usedContainers[0];
	}

	@SuppressWarnings("unchecked")
	private void putIfNotNull(@NotNull String key, @Nullable String value, @NotNull JSONObject json) {
		// Empty strings are treated like null, so keys with empty values are left out of the body.
		if (value != null && !value.isEmpty()) {
			json.put(key, value);
			return;
		}
		log.debug("Cannot add the property \"{}\" as its value is null.", key);
	}

	@Nullable
	private static String nullFilter(@Nullable String string) {
		return "null".equalsIgnoreCase(string) ? null : string;
	}
}
