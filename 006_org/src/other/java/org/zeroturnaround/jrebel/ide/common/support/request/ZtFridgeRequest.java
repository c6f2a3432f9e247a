/*
 * Builds, at construction, one signed PUT that attaches a user comment plus optional metadata to
 * an upload named by an earlier response's file_name field, and sends it on demand. The body
 * carries the comment, details from the last licensing info, the first recorded app server and
 * values from the client settings; each metadata entry is skipped when null or empty. Metadata is
 * added before signing, since the signature covers the whole body.
 */
package org.zeroturnaround.jrebel.ide.common.support.request;

import com.talnolio.jrebel.ide.common.CoreType;

import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpPut;
import org.zeroturnaround.bundled.org.apache.http.entity.StringEntity;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainerManager;
import org.zeroturnaround.jrebel.client.constants.JavaConstants;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;

public class ZtFridgeRequest extends AbstractRequest {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(ZtFridgeRequest.class);
	
    private final @NotNull HttpPut put;

    /**
     * Building happens here, so a response without a file name fails the constructor with an
     * IOException, and send only executes a ready request.
     */
    public ZtFridgeRequest(@NotNull SupportDataSender.IDE ide, @NotNull JSONObject responseJson, @NotNull String comment) throws IOException {
    	super(ide);
        this.put = createZtFridgePut(responseJson, comment);
    }

    private HttpPut createZtFridgePut(@NotNull JSONObject responseJson, @NotNull String comment) throws IOException {
        String fileName = (String) responseJson.get("file_name");

        if (fileName == null) {
            throw new IOException("There is no filename in response");
        }

        // The target is the API path with the bucket, then a slash and the file name from the
        // response.
        HttpPut fridgePutRequest = new HttpPut(getUrl("fridge/") + "/" + fileName);
        JSONObject body = new JSONObject();
        body.put("comment", comment);

        try {
            // A NullPointerException while gathering metadata is logged and does not stop the
            // request; the comment goes out with whatever entries were added before it.
            addMetadata(body);
        } catch (NullPointerException e) {
            log.error("Caught unexpected NPE, will continue as this is non fatal, but please report anyway! {}", e);
        }

        // Signing comes before setting the entity and both use the same body, so the signed text
        // matches what is sent.
        setHmacAuth(fridgePutRequest, body);
        fridgePutRequest.setEntity(new StringEntity(body.toJSONString(), JavaConstants.UTF_8));
        return fridgePutRequest;
    }

    @Override
    public @NotNull ConsumedHttpResponse send() throws IOException {
    	log.debug("Sending optional metadata to Fridge");
        return doSend(put);
    }

    public @NotNull HttpPut getPut() {
		return put;
	}

    private void addMetadata(@NotNull JSONObject json) {
        Licensing.SDKLicenseInfo info = Watcher.getLastLicensingInfo();

        if (info != null) {
            putIfNotNull("first-name", info.getFirstName(), json);
            putIfNotNull("last-name", info.getLastName(), json);
            putIfNotNull("email", info.getEMail(), json);
            putIfNotNull("organization", info.getLicenseeOrganization(), json);
            // Zero ids are joined with commas; a null or empty array yields no entry.
            putIfNotNull("zero-ids", StringUtils.join(info.getZeroIds(), ","), json);
            putIfNotNull("license-uid", info.getUid(), json);
            putIfNotNull("license-type", getLicenseType(info), json);
            // The source is lower-cased with a fixed locale and the literal text null in any case
            // is dropped, so a source that prints as "NULL" adds no entry.
            putIfNotNull("license-source", nullFilter(StringUtils.lowerCase(getLicenseSource(info), Locale.US)), json);
        }

        String[] appServer = getFirstAppServer();
        if (appServer != null) {
            // Each recorded container holds the server name first and its version second; the name
            // is recased, so "TOMCAT" becomes "Tomcat".
            putIfNotNull("app-server", niceCase(appServer[0]), json);
            putIfNotNull("app-server-version", appServer[1], json);
        }

        JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
        if (settings != null) {
            putIfNotNull("jrebel-core", getCoreType(settings.getCoreType()), json);
            putIfNotNull("jrebel-version", settings.getCoreVersion(), json);
            putIfNotNull("ide-plugin-version", settings.getIdePluginVersion(), json);
            putIfNotNull("ide", niceCase(settings.getIdeName()), json);
            putIfNotNull("ide-product", settings.getIdeProduct(), json);
            putIfNotNull("ide-version", settings.getIdeVersion(), json);
            putIfNotNull("ide-platform-version", settings.getIdePlatformVersion(), json);
        }
    }

    private String getLicenseSource(Licensing.SDKLicenseInfo info) {
        // A license whose server guid is CLS reports source ZTLM and type hosted, overriding what
        // the license itself gives.
        if (isZtlmLicense(info)) {
            return "ZTLM";
        }
        return info.getSourceAsString();
    }

    private String getLicenseType(Licensing.SDKLicenseInfo info) {
        if (isZtlmLicense(info)) {
            return "hosted";
        } else if (info.getLicenseSource() == 3) {
            return "managed";
        } else {
            return StringUtils.lowerCase(info.getTypeAsString(), Locale.US);
        }
    }

    private boolean isZtlmLicense(Licensing.SDKLicenseInfo info) {
        return "CLS".equals(info.getLicenseServerGuid());
    }

    private String niceCase(String value) {
        return StringUtils.capitalize(StringUtils.lowerCase(value));
    }

    private String[] getFirstAppServer() {
        UsedContainerManager manager = new UsedContainerManager(PreferencesWrapper.getInstance().getPrefs());
        String[][] containers = manager.getUsedContainers();
        // Null when nothing has been recorded, which makes the caller skip both app-server
        // entries.
        if (containers == null || containers.length == 0) {
            return null;
        }
        return containers[0];
    }

    private String getCoreType(CoreType type) {
        // Any type other than JREBEL6, null included, gets the legacy label.
        return (type == CoreType.JREBEL6) ? "JRebel Agent" : "Legacy Agent";
    }

    private void putIfNotNull(@NotNull String key, @Nullable String value, @NotNull JSONObject json) {
        // Empty strings are treated like null, so the JSON never carries empty values.
        if (value == null || value.isEmpty()) {
            log.debug("Cannot add the property \"{}\" as its value is null.", key);
            return;
        }

        json.put(key, value);
    }

    private static @Nullable String nullFilter(@Nullable String value) {
        // The check ignores case, so "Null" and "NULL" are filtered too; a real null passes
        // through unchanged.
        if ("null".equalsIgnoreCase(value)) {
            return null;
        }
        return value;
    }

}
