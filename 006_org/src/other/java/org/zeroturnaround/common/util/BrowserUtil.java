/*
 * Opens a URL in the user's browser. openLink hands the URL to a Browser callback, whose only
 * implementation here calls openLinkImpl. silentOpenLink wraps that call so any exception is
 * logged as a warning instead of propagating.
 */
package org.zeroturnaround.common.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.zeroturnaround.bundled.org.apache.commons.lang3.SystemUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class BrowserUtil {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(BrowserUtil.class);

    private static final Browser browser = url -> openLinkImpl(url);

    /**
     * Opens the link, catching and logging any exception from {@link #openLink(String)}
     */
    public static void silentOpenLink(String url) {
        try {
            openLink(url);
        } catch (Exception ex) {
            log.warn("Unable to open browse link: {}", url, ex);
        }
    }

    public static void openLink(String url) throws IOException {
        browser.browse(url);
    }

    static void openLinkImpl(String url) throws IOException {
        log.info("Opening link: '{}'", url);

        // URI.create throws IllegalArgumentException for a malformed URL, and Desktop.getDesktop
        // throws in a headless environment. openLink lets both propagate, and silentOpenLink logs
        // them.
        final URI uri = URI.create(url);
        final Desktop desktop = Desktop.getDesktop();
        // Desktop browsing is tried first. Without it, Linux passes the URL to xdg-open as one
        // element of the exec array, and other systems return without opening anything.
        if (desktop.isSupported(Desktop.Action.BROWSE)) {
            desktop.browse(uri);
        } else if (SystemUtils.IS_OS_LINUX) {
            final Runtime runtime = Runtime.getRuntime();
            runtime.exec(new String[]{"xdg-open", uri.toASCIIString()});
        }
    }

    public interface Browser {
        void browse(String url) throws IOException;
    }
}
