/*
 * Opens URLs in the desktop browser through a replaceable Browser strategy held in a static field.
 * openLinkImpl is the default, and setBrowser swaps it for every later caller.
 */
package org.zeroturnaround.common.util;

import com.github.jjYBdx4IL.utils.awt.Desktop;

import java.io.IOException;
import java.net.URI;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class BrowserUtil {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(BrowserUtil.class);
    private static Browser browser = BrowserUtil::openLinkImpl;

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

    public static void setBrowser(Browser browser) {
        BrowserUtil.browser = browser;
    }

    private static void openLinkImpl(String url) throws IOException {
        log.info("Opening link: '{}'", url);
        Desktop.browse(URI.create(url));
    }

    public interface Browser {
        void browse(String url) throws IOException;
    }
}
