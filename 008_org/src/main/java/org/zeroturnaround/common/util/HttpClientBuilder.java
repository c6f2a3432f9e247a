/*
 * Wraps an Apache HttpClient 5 builder preset by HttpClientHelper with a timeout, the proxy from
 * the client settings, a certificate-validation mode, a product user agent and a retry strategy.
 * The constructors chain down to the three-argument one, which reads the proxy at construction
 * time. build then creates the client from that configuration.
 */
package org.zeroturnaround.common.util;

import com.talnolio.http.HttpClientHelper;
import com.talnolio.http.ProxyProvider;

import java.util.Objects;

import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.util.TimeValue;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class HttpClientBuilder {
    private final org.apache.hc.client5.http.impl.classic.HttpClientBuilder builder;

    /**
     * Shared by all instances and computed on first use. setUserAgent can preset or replace it
     * before later builders are made.
     */
    private static String userAgent;

    public static final int DEFAULT_TIMEOUT = 10000;
    public static final boolean DEFAULT_FORCE_HTTPS_CERT_VALIDATION = false;


    public HttpClientBuilder() {
        this(DEFAULT_TIMEOUT);
    }

    public HttpClientBuilder(int timeout) {
        this(timeout, DEFAULT_FORCE_HTTPS_CERT_VALIDATION);
    }

    public HttpClientBuilder(int timeout, boolean forceHttpsCertValidation) {
        ProxyProvider proxy = JRebelClientAdapter.getInstance().getClientSettings().getProxyProvider();
        builder = HttpClientHelper
                .defaultClient(timeout, proxy, forceHttpsCertValidation)
                .setUserAgent(getUserAgent());
        // Allows up to 3 retries, with 1 second as the default wait between attempts.
        builder.setRetryStrategy(new DefaultHttpRequestRetryStrategy(3, TimeValue.ofSeconds(1L)));
    }


    private String getUserAgent() {
        if (userAgent == null) {
            setUserAgent(makeUserAgentName());
        }
        return userAgent;
    }

    private String makeUserAgentName() {
        JRebelClientSettings setting = JRebelClientAdapter.getInstance().getClientSettings();
        String productName = "JRebel-for-" + setting.getProduct().name().toLowerCase();
        // The version becomes "unknown" when suppression is on or no plugin version is set. A
        // product constant NAME with version 1.2 gives "JRebel-for-name/1.2".
        String pluginVersion = !setting.getSuppressHttpUserAgentVersion() ? Objects.toString(setting.getIdePluginVersion(), "unknown") : "unknown";

        return String.format("%s/%s", productName, pluginVersion);
    }

    public static void setUserAgent(String ua) {
        userAgent = ua;
    }

    public CloseableHttpClient build() {
        return builder.build();
    }

}
