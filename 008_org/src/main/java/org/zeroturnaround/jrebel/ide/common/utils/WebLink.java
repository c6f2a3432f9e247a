/*
 * Builds and opens browser links. Fixed documentation, licensing and purchase URLs are picked by
 * Product, and licensing links get the license's email, uid and guid appended as query parameters.
 * processTrackingUrl records a clicked flag in preferences for a promotion key and returns the URL
 * without that key; browse runs it and then opens the link on the calling thread, while
 * browseAsync hands the URL unchanged to one background thread. createLink and addParametersToLink
 * both fall back to the base URL on failure.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.hc.core5.net.URIBuilder;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.jrebel.client.licensing.HeadlessTrialAPI;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;

public class WebLink {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(WebLink.class);
    /**
     * One worker thread, so asynchronously opened links are handled one at a time in the order
     * they were submitted.
     */
    private static final Executor linkOpenExecutor = ExecutorUtil.newSingleThreadExecutor("rebel-OpeningLink-%d");

    public static final String JREBEL_EULA = MixPanelMetricsUtil.translateToStagingProtocolAndHost("http", "vendor.example") + "/software/eula/";
    public static final String JREBEL_RENEW_LICENSE = MixPanelMetricsUtil.translateToStagingProtocolAndHost("http", "vendor.example") + "/software/jrebel/buy/";
    /**
     * The __IDE_CODE__ placeholder is filled in by getViewPurchaseOptionsLink.
     */
    private static final String JREBEL_VIEW_PURCHASE_OPTIONS = "https://www.product.example/products/jrebel/trial-complete" +
            "?utm_source=__IDE_CODE__" +
            "&utm_medium=ide" +
            "&utm_campaign=2022-jrebel-trial-complete" +
            "&utm_content=products";
    private static final String JREBEL_EXTEND_TRIAL = MixPanelMetricsUtil.translateToStagingProtocolAndHost("http", "vendor.example") + "/software/jrebel/trial-ended/";
    private static final String JREBEL_BUY_A_LICENSE = "https://www.product.example/products/jrebel/chat-pricing-request";

    private static final String WHATS_NEXT_ECLIPSE = MixPanelMetricsUtil.translateToStagingProtocolAndHost("http", "vendor.example") + "/software/jrebel/quickstart/eclipse/#server-configuration";
    private static final String WHATS_NEXT_INTELLIJ = MixPanelMetricsUtil.translateToStagingProtocolAndHost("http", "vendor.example") + "/software/jrebel/quickstart/intellij/#server-configuration";
    private static final String WHATS_NEXT_NETBEANS = MixPanelMetricsUtil.translateToStagingProtocolAndHost("http", "vendor.example") + "/software/jrebel/quickstart/netbeans/#server-configuration";
    private static final String WHATS_NEXT_JDEVELOPER = MixPanelMetricsUtil.translateToStagingProtocolAndHost("http", "vendor.example") + "/software/jrebel/quickstart/jdeveloper/#server-configuration";
    private static final String WHATS_NEXT_VSCODE = MixPanelMetricsUtil.translateToStagingProtocolAndHost("http", "vendor.example") + "/software/jrebel/quickstart/vscode/#tab-panel-12579";
    private static final String WHATS_NEXT_STANDALONE = MixPanelMetricsUtil.translateToStagingProtocolAndHost("http", "vendor.example") + "/software/jrebel/quickstart/standalone/#server-configuration";

    public static final String LICENSE_SERVER_OFFLINE = "https://manuals.product.example/license-server/configuration/client-configuration.html#offline-seats";
    private static final String LICENSE_SERVER_OFFLINE_STANDALONE = "https://manuals.product.example/license-server/configuration/client-configuration.html#offline-seat-with-standalone-configuration";
    private static final String LICENSE_SERVER_OFFLINE_ECLIPSE = "https://manuals.product.example/license-server/configuration/client-configuration.html#eclipse";
    private static final String LICENSE_SERVER_OFFLINE_INTELLIJ = "https://manuals.product.example/license-server/configuration/client-configuration.html#intellij-idea";
    private static final String LICENSE_SERVER_OFFLINE_NETBEANS = "https://manuals.product.example/license-server/configuration/client-configuration.html#netbeans";

    /**
     * Strips and records any promotion key first, so the browser never receives the tracking
     * suffix.
     */
    public static void browse(String url) {
        BrowserUtil.silentOpenLink(processTrackingUrl(url));
    }

    /**
     * Opens the URL exactly as given, without the promotion handling that browse performs.
     */
    public static void browseAsync(String url) {
        linkOpenExecutor.execute(() -> BrowserUtil.silentOpenLink(url));
    }

    /**
     * Example: "h/p?promotion.x" marks "promotion.x.clicked" and returns "h/p", and
     * "h/p?a=1&promotion.y" marks "promotion.y.clicked" and returns "h/p?a=1". In the first case
     * everything after the first '?' becomes the key, so "h/p?promotion.x&a=1" yields the key
     * "promotion.x&a=1" and the result "h/p". Any exception, including a null url, is logged and
     * the input is returned.
     */
    public static String processTrackingUrl(String url) {
        try {
            log.debug("processTrackingUrl " + url);
            if (url.contains("?promotion.")) {
                String trimmedKey = url.substring(url.indexOf('?') + 1);
                markClicked(trimmedKey);
                return url.substring(0, url.indexOf('?'));
            } else if (url.contains("&promotion.")) {
                String trimmedKey = url.substring(url.lastIndexOf('&') + 1);
                markClicked(trimmedKey);
                return url.substring(0, url.lastIndexOf('&'));
            }
        } catch (Exception ex) {
            log.error(ex);
        }
        return url;
    }

    private static void markClicked(String key) {
        // The preference name is the promotion key plus ".clicked", set to true.
        PreferencesWrapper.getInstance().getPrefs().putBoolean(key + ".clicked", true);
    }

    public static String getJrebelExtendTrialLink(LicensingStatus status) {
        return createLink(status, JREBEL_EXTEND_TRIAL);
    }

    /**
     * Without a status or license the base URL is returned unchanged. LinkedHashMap keeps the
     * order email, uid, guid in the query, and any exception while reading license fields also
     * falls back to the base URL.
     */
    private static String createLink(LicensingStatus status, String linkBase) {
        if (status == null || status.license == null) {
            return linkBase;
        } else {
            try {
                Map<String, String> parameters = new LinkedHashMap<>();
                parameters.put("email", status.license.getEMail());
                parameters.put("uid", status.license.getUid());
                parameters.put("guid", status.license.getGuid());

                return addParametersToLink(linkBase, parameters);
            } catch (Exception e) {
                return linkBase;
            }
        }
    }

    public static String getJrebelBuyALicenseLink(LicensingStatus status) {
        return createLink(status, JREBEL_BUY_A_LICENSE);
    }

    /**
     * The four listed products get fixed source values, and any other product uses its enum
     * constant name, e.g. VSCODE gives "?source=VSCODE".
     */
    public static String getOfflineRegistrationLink(Product product) {
        switch (product) {
            case ECLIPSE:
                return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=eclipse-config";
            case INTELLIJ:
                return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=intellij-config";
            case NETBEANS:
                return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=netbeans-config";
            case STANDALONE:
                return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=ConfigurationWizard";
            default:
                return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=" + product.name();
        }
    }

    /**
     * Products not listed, such as any added later, get null, so callers must handle a missing
     * link.
     */
    public static String getWhatNextLink(Product product) {
        switch (product) {
            case ECLIPSE:
                return WHATS_NEXT_ECLIPSE;
            case INTELLIJ:
                return WHATS_NEXT_INTELLIJ;
            case NETBEANS:
                return WHATS_NEXT_NETBEANS;
            case STANDALONE:
                return WHATS_NEXT_STANDALONE;
            case JDEVELOPER:
                return WHATS_NEXT_JDEVELOPER;
            case VSCODE:
                return WHATS_NEXT_VSCODE;
            default:
                return null;
        }
    }

    /**
     * Unlisted products fall back to the general offline-seats page instead of null.
     */
    public static String getOfflineLicenseServerLink(Product product) {
        switch (product) {
            case ECLIPSE:
                return LICENSE_SERVER_OFFLINE_ECLIPSE;
            case INTELLIJ:
                return LICENSE_SERVER_OFFLINE_INTELLIJ;
            case NETBEANS:
                return LICENSE_SERVER_OFFLINE_NETBEANS;
            case STANDALONE:
                return LICENSE_SERVER_OFFLINE_STANDALONE;
            default:
                return LICENSE_SERVER_OFFLINE;
        }
    }

    /**
     * STANDALONE, JDEVELOPER and any other unlisted product are given "eclipse" as the code.
     */
    public static String getViewPurchaseOptionsLink(Product product) {
        String ideCode = null;
        switch (product) {
            case ECLIPSE:
                ideCode = "eclipse";
                break;
            case INTELLIJ:
                ideCode = "intellij";
                break;
            case NETBEANS:
                ideCode = "netbeans";
                break;
            case VSCODE:
                ideCode = "vscode";
                break;
            default:
                ideCode = "eclipse";
        }
        return JREBEL_VIEW_PURCHASE_OPTIONS.replace("__IDE_CODE__", ideCode);
    }

    /**
     * URIBuilder.setParameter replaces an existing parameter of the same name instead of adding a
     * duplicate, so "x?uid=1" with uid=2 becomes "x?uid=2". An unparsable link is returned as it
     * was and logged only at debug level.
     */
    public static String addParametersToLink(@NotNull String link, @NotNull Map<String, String> parameters) {
        try {
            URIBuilder uri = new URIBuilder(link);
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                uri.setParameter(entry.getKey(), entry.getValue());
            }
            return uri.build().toString();
        } catch (URISyntaxException e) {
            log.debug("Invalid url: '{}', params: '{}'", link, parameters, e);
            return link;
        }
    }

}
