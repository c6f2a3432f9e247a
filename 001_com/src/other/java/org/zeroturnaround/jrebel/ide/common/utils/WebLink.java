/*
 * Builds and opens the web links the IDE shows. These are fixed site and manual addresses,
 * product-specific quick-start, offline-registration and license-server pages, and trial and
 * purchase links carrying license fields. Vendor-site addresses pass through
 * translateToStagingHost once, when the class loads. browse strips a trailing promotion parameter,
 * records a ".clicked" flag in preferences and opens the rest of the URL. browseAsync hands the
 * URL unchanged to one shared background thread. Query parameters are added with URIBuilder, and
 * every error path returns the unmodified link it was given.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import static org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil.translateToStagingHost;

import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.http.client.utils.URIBuilder;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.jrebel.client.licensing.HeadlessTrialAPI;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;

/**
 * Utility class for help links.
 */
public class WebLink {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(WebLink.class);

  /**
   * A single worker thread, so links queued by browseAsync open one after another in the order
   * they were submitted.
   */
  private static final ExecutorService linkOpenExecutor =  ExecutorUtil.newSingleThreadExecutor("rebel-OpeningLink-%d");

  // IDE common links.
  public static final String JREBEL_EULA = "http://" + translateToStagingHost("vendor-site.example") + "/software/eula/";
  public static final String JREBEL_RENEW_LICENSE = "http://" + translateToStagingHost("vendor-site.example") + "/software/jrebel/buy/";
  public static final String LICENSE_SERVER_GETTING_STARTED = "https://manuals.example/license-server/";

  // IDE common link templates.
  private static final String JREBEL_EXTEND_TRIAL = "http://" + translateToStagingHost("vendor-site.example") + "/software/jrebel/trial-ended/";
  
  /**
   * Built with https, and createLink appends the email, uid and guid parameters to it.
   */
  private static final String JREBEL_BUY_A_LICENSE = "https://" + translateToStagingHost("vendor-site.example") + "/software/jrebel/buy/";

  // IDE specific links.
  private static final String WHATS_NEXT_ECLIPSE = "http://" + translateToStagingHost("vendor-site.example") + "/software/jrebel/quickstart/eclipse/#server-configuration";
  private static final String WHATS_NEXT_INTELLIJ = "http://" + translateToStagingHost("vendor-site.example") + "/software/jrebel/quickstart/intellij/#server-configuration";
  private static final String WHATS_NEXT_NETBEANS = "http://" + translateToStagingHost("vendor-site.example") + "/software/jrebel/quickstart/netbeans/#server-configuration";
  private static final String WHATS_NEXT_JDEVELOPER = "http://" + translateToStagingHost("vendor-site.example") + "/software/jrebel/quickstart/jdeveloper/#server-configuration";
  private static final String WHATS_NEXT_STANDALONE = "http://" + translateToStagingHost("vendor-site.example") + "/software/jrebel/quickstart/standalone/#server-configuration";

  /**
   * The fallback in getOfflineLicenseServerLink for products that have no page anchor of their
   * own.
   */
  public static final String LICENSE_SERVER_OFFLINE = "https://manuals.example/license-server/configuration/client-configuration.html#offline-seats";
  private static final String LICENSE_SERVER_OFFLINE_STANDALONE = "https://manuals.example/license-server/configuration/client-configuration.html#offline-seat-with-standalone-configuration";
  private static final String LICENSE_SERVER_OFFLINE_ECLIPSE = "https://manuals.example/license-server/configuration/client-configuration.html#eclipse";
  private static final String LICENSE_SERVER_OFFLINE_INTELLIJ = "https://manuals.example/license-server/configuration/client-configuration.html#intellij-idea";
  private static final String LICENSE_SERVER_OFFLINE_NETBEANS = "https://manuals.example/license-server/configuration/client-configuration.html#netbeans";


  /**
   * Processes the url and let the null safe process tracking if any.
   *
   * @param url Url
   */
  public static void browse(String url) {
    // processTrackingUrl runs first, so the promotion parameter never reaches the browser.
    BrowserUtil.silentOpenLink(processTrackingUrl(url));
  }


  /**
   * Opens the url on a background thread.
   *
   * @param url Url
   */
  public static void browseAsync(String url) {
    // Unlike browse, this skips tracking processing and returns at once while the executor thread
    // opens the URL.
    linkOpenExecutor.execute(() -> BrowserUtil.silentOpenLink(url));
  }

  /**
   *
   * Check if urls contains promo info for tracking and mark as clicked.
   *
   * @param url Url with promo info.
   *
   * @return Url without promo info parameter.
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
      // just print stack trace plus uncorrupted url
      log.error(ex);
    }
    // Also reached when an exception occurred, for example a NullPointerException from a null url,
    // which then returns null.
    return url;
  }
  private static void markClicked(String key) {
    // The preference key is the whole promotion parameter, including any "=value", followed by
    // ".clicked".
    PreferencesWrapper.getInstance().getPrefs().putBoolean(key + ".clicked", true);
  }


  /**
   * Builds link for extending trial (if a license was allocated).
   */
  public static String getJrebelExtendTrialLink(LicensingStatus status) {
    return createLink(status, JREBEL_EXTEND_TRIAL);
  }

  private static String createLink(LicensingStatus status, String linkBase) {
    // Without a status or license, no parameters are added and the plain base link is returned.
    if (status == null || status.license == null) {
      return linkBase;
    }

    try {
      // LinkedHashMap keeps email, uid and guid in this order in the resulting query string.
      Map<String, String> parameters = new LinkedHashMap<>();
      parameters.put("email", status.license.getEMail());
      parameters.put("uid", status.license.getUid());
      parameters.put("guid", status.license.getGuid());
      return addParametersToLink(linkBase, parameters);
    } catch (Exception e) {
      // Any exception while reading license fields falls back to the base link.
      return linkBase;
    }
  }

  public static String getJrebelBuyALicenseLink(LicensingStatus status) {
    return createLink(status, JREBEL_BUY_A_LICENSE);
  }

  public static String getOfflineRegistrationLink(Product product) {
    // Known IDEs get a fixed source value; any other product uses its enum name, so JDEVELOPER
    // yields "?source=JDEVELOPER". A null product throws NullPointerException at the switch.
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
      default:
        // Products without a quick-start page get null, so callers must check the result before
        // opening it.
        return null;
    }
  }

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

  public static String addParametersToLink(@NotNull String link, @NotNull Map<String, String> parameters) {
    try {
      URIBuilder uri = new URIBuilder(link);
      for (Map.Entry<String, String> entry : parameters.entrySet()) {
        // URIBuilder.setParameter replaces an existing parameter of the same name rather than
        // adding a second one.
        uri.setParameter(entry.getKey(), entry.getValue());
      }
      return uri.build().toString();
    } catch (URISyntaxException e) {
      // On a malformed link, the parameters are dropped and the original link is returned.
      log.debug("Invalid url: '{}', params: '{}'", link, parameters, e);
    }
    return link;
  }
}
