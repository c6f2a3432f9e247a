/*
 * Wraps an Apache HttpClient builder preconfigured by HttpClientHelper with a timeout, the proxy
 * from the client settings, and a user agent naming the IDE product and plugin version. The user
 * agent is computed on first construction and stored in a static field shared by all instances.
 * Each call to build() produces a client from the same configured builder.
 */
package org.zeroturnaround.common.util;

import com.talnolio.http.HttpClientHelper;
import com.talnolio.http.ProxyProvider;

import org.apache.hc.client5.http.classic.HttpClient;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.Product;

/**
 * Simplified access to building reusable HttpClients.
 */
public class HttpClientBuilder {

    private final org.apache.hc.client5.http.impl.classic.HttpClientBuilder builder;
    /**
     * Filled lazily, so later changes to the product or plugin version in the settings are not
     * reflected.
     */
    private static String userAgent = null;

    public HttpClientBuilder() {
        // Delegates with 10000 as the timeout passed to HttpClientHelper.
        this(10000);
    }

    public HttpClientBuilder(int timeout) {
        final ProxyProvider proxy = JRebelClientAdapter.getInstance().getClientSettings().getProxyProvider();
        builder = HttpClientHelper.defaultClient(timeout, proxy).setUserAgent(getUserAgent());
    }

    private String getUserAgent() {
        if (userAgent == null) {
            userAgent = makeUserAgentName();
        }

        return userAgent;
    }

    private String makeUserAgentName() {
        final JRebelClientSettings setting = JRebelClientAdapter.getInstance().getClientSettings();
        String productName = getProductName(setting.getProduct());
        String pluginVersion = StringUtils.defaultString(setting.getIdePluginVersion(), "unknown");
        // For example, INTELLIJ with no plugin version gives "JRebel-for-IntelliJ/unknown".
        return String.format("%s/%s", productName, pluginVersion);
    }

    private static String getProductName(Product product) {
        // Any product not listed here is reported as Standalone.
        switch (product) {
            case ECLIPSE: return "JRebel-for-Eclipse";
            case INTELLIJ: return "JRebel-for-IntelliJ";
            case NETBEANS: return "JRebel-for-NetBeans";
            case JDEVELOPER: return "JRebel-for-JDeveloper";
            default: return "JRebel-for-Standalone";
        }
    }

    public HttpClient build() {
        return builder.build();
    }

}
