/*
 * Handles Register messages by opening a web page at most once per preferences store, as marked by
 * the "browser-registered" preference. When usage reporting is on and the message is an
 * evaluation, the page is a registration URL whose query carries the message properties and user
 * id. Otherwise it is a thank-you URL carrying the IDE name. init must run before sendMessage,
 * because it sets both base URLs. Opening either launches a browser (Desktop API, then a macOS
 * class, then an external command) or, when browser opening is turned off, only sends an HTTP GET
 * to the URL.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import com.talnolio.http.HttpClientHelper;
import com.talnolio.http.ProxySelector;
import com.talnolio.http.proxy.HttpProxyHolder;
import com.talnolio.javarebel.conf.RebelConf;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.model.IReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class BrowserController implements MessageBackend.Lazy {

    private static final Logger log = LoggerFactory.getLogger("BrowserController");

    public static final String PROPERTY_OPEN_BROWSER = "rebel.open_browser";

    public static final String PROPERTY_USAGE_REPORTING = "rebel.usage_reporting";
    public static final String BROWSER_REGISTERED = "browser-registered";


    private String registerURL;
    private String thankURL;

    private final Preferences preferences;
    private final UserMetadata userMetadata;

    public BrowserController(Preferences preferences, UserMetadata userMetadata) {
        this.preferences = preferences;
        this.userMetadata = userMetadata;
    }

    /**
     * Both base URLs end in "?", so the parameters are appended straight after them.
     */
    @Override
    public void init(boolean isInHouseMetrics) {
        registerURL = isInHouseMetrics ? "https://api-staging.vendor.example/event/jrebel/?"
                                       : "https://api.vendor.example/event/jrebel/?";
        thankURL = isInHouseMetrics ? "https://www-staging.vendor.example/software/jrebel/download/thank-you-for-using-jrebel/?"
                                    : "https://products.example/software/jrebel/download/thank-you-for-using-jrebel/?";
    }


    /**
     * An unset property counts as enabled.
     */
    private static boolean isEnabled(String property) {
        return RebelConf.getBooleanOrDefault(property, true);
    }
    
    /**
     * Message types other than Register are ignored.
     */
    @Override
    public void sendMessage(IReportMessage activateMessage) throws Exception {
        if (MessageType.Register.equals(activateMessage.getType())) {
            if (alreadyRegistered()) {
                log.debug("alreadyRegistered - Ignoring sendMessage()");
                return;
            }
            // The flag is set before any URL is opened, so an open that fails is not retried on a
            // later Register message.
            markRegistered();
            if (isEnabled(PROPERTY_USAGE_REPORTING) && activateMessage.isEval()) {
                try {
                    URIBuilder builder = new URIBuilder(registerURL);
                    builder.addParameters(createRegisterParams(activateMessage));
                    openURL(builder.build().toString());
                } catch (Exception ex) {
                    log.warn(null, ex);
                }
            } else {
                try {
                    openURL(thankURL + createThanksParams());
                } catch (Exception ex) {
                    log.warn(null, ex);
                }
            }
        }
    }



    /**
     * Every property becomes a query parameter. user_id is added last and is taken from a fresh
     * preferences snapshot.
     */
    private List<NameValuePair> createRegisterParams(IReportMessage registerMessage) {
        Map<String, Object> propertiesMap = registerMessage.getProperties();
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        for (Map.Entry<String, Object> entry : propertiesMap.entrySet()) {
            Object value = entry.getValue();
            // A value that is not a String, including null, is sent as an empty value. For
            // example, a Boolean property "x" becomes "x=".
            if (!(value instanceof String)) {
                log.warn("can't add property {} = {}", entry.getKey(), value);
                qparams.add(new BasicNameValuePair(entry.getKey(), ""));
            } else {
                qparams.add(new BasicNameValuePair(entry.getKey(), (String)value));
            }
        }
        qparams.add(new BasicNameValuePair("user_id", registerMessage.getId(preferences.snapshot())));
        return qparams;
    }

    private String createThanksParams() {
        // With no IDE known, the result is "ide=standalone".
        return "ide=" + (userMetadata.getIde() != null ? userMetadata.getIde() : "standalone");
    }

    /**
     * The browser is the default. Only an explicit false for rebel.open_browser switches to a
     * plain GET request.
     */
    private void openURL(String url) throws Exception {
        log.debug("Browser open url: {}", url);
        if (!isEnabled(PROPERTY_OPEN_BROWSER)) {
            sendGetRequest(url);
        } else {
            openURLInBrowser(url);
        }
    }


    /**
     * The client uses a 5000 ms timeout and the generic proxy settings. The response status is
     * only logged, and the body is drained. The client is closed in finally even when execute
     * throws.
     */
    private void sendGetRequest(String url) throws IOException, GeneralSecurityException {
        CloseableHttpClient http = HttpClientHelper.defaultClient(5000, new ProxySelector(HttpProxyHolder.getGenericInstance()))
            .build();

        try {
            http.execute(new HttpGet(url), new HttpClientResponseHandler<Object>() {
                @Override
                public Object handleResponse(final ClassicHttpResponse response) throws IOException {
                    log.trace("Request response code: {} {}", response.getCode(), response.getReasonPhrase());
                    EntityUtils.consumeQuietly(response.getEntity());
                    return null;
                }
            });
        } finally {
            http.close();
        }
    }

    protected void openURLInBrowser(String surl) throws Exception {
        log.trace("open URL '{}'", surl);
        try {
            // Desktop is looked up by reflection, so a missing or failing AWT desktop shows up as
            // an exception here. That exception is caught below, and the OS fallbacks are tried
            // instead.
            Class<?> desktopClass = Class.forName("java.awt.Desktop");

            URI uri = new URI(surl);
            log.trace("Using Java Desktop API to open URL '{}'", surl);
            Method getdesktop = desktopClass.getMethod("getDesktop");
            Method browse = desktopClass.getMethod("browse", URI.class);

            Object desktop = getdesktop.invoke(null);
            browse.invoke(desktop, uri);
            return;
        } catch (Exception e) {
            log.warn("Could not open URL through Desktop.getDesktop()", e);
        }
        // Lower-cased with a fixed locale, so the "mac" and "windows" checks do not depend on the
        // default locale.
        String osName = System.getProperty("os.name", "unknown").toLowerCase(Locale.ENGLISH);
        log.info("Detected name of installed OS: " + osName);
        // Only ClassNotFoundException is caught here. Other reflection failures propagate to the
        // caller. If the class is missing, control falls through to the external command path.
        if (osName.indexOf("mac") >= 0) {
            try {
                Class<?> fileMgr = Class.forName("com.apple.eio.FileManager");
                Method openURL = fileMgr.getDeclaredMethod("openURL", String.class);
                log.trace("Using " + fileMgr + " to open URL '" + surl + "'");
                openURL.invoke(null, surl);
                return;
            } catch (ClassNotFoundException ex) {
                log.error("Cound not find class \"com.apple.eio.FileManager\"", ex);
            }
        }
        String[] cmd = null;
        // Every OS that is not Windows, macOS included once the step above fails, probes the
        // browser list in order with "which". The first candidate that exits with 0 is used, and
        // if none does, an exception is thrown.
        if (!osName.startsWith("windows")) {
            String[] browsers = new String[] { "xdg-open", "sensible-browser", "google-chrome", "chromium-browser", "firefox", "opera",
                    "konqueror", "epiphany", "mozilla", "netscape" };
            String browser = null;
            for (String candidateBrowser : browsers)
                if (safeExternalBlockingProcessExecution("which", candidateBrowser)) {
                    browser = candidateBrowser;
                    break;
                }
            if (browser == null) {
                log.warn("Can't detect any web browser!");
                throw new Exception("Could not find web browser");
            }
            cmd = new String[] { browser, surl };
            log.trace("Using Linux browser '{}' to open URL '{}'", browser, surl);
        } else {
            // rundll32 hands the URL to the handler Windows has registered for it.
            cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", surl };
            log.trace("Using Windows API to open URL '{}'", surl);
        }

        // The process is started without waiting for it to finish.
        Runtime.getRuntime().exec(cmd);
    }

    /**
     * Blocks until the command exits and reports success only for exit code 0. A start failure
     * such as a missing command yields false. Interruption is passed on to the caller.
     */
    private static boolean safeExternalBlockingProcessExecution(String... cmd) throws InterruptedException {
        try {
            return Runtime.getRuntime().exec(cmd).waitFor() == 0;
        } catch (IOException e) {
            log.error("Error during external process start: " + Arrays.toString(cmd), e);
            return false;
        }
    }


    /**
     * Any stored value counts as registered, not only "true".
     */
    private boolean alreadyRegistered() {
        return preferences.get(BROWSER_REGISTERED) != null;
    }

    /**
     * Public and idempotent: calling it again after the flag is set writes nothing.
     */
    public void markRegistered() {
        if (!alreadyRegistered()) {
            preferences.put(BROWSER_REGISTERED, "true");
        }
    }

}
