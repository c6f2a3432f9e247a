/*
 * Builds an Apache HttpClient 5 builder in which one timeout value bounds connecting, socket
 * reads, waiting for a response and the lifetime of pooled connections. Callers build the client
 * from it and must close it themselves.
 */
package org.zeroturnaround.javarebel.reporting.backend;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.util.Timeout;

public class MetricsHttpClientHelper {

    /**
     * For example, 3000 gives three-second limits on each of the four settings and a three-second
     * connection time-to-live.
     */
    public static HttpClientBuilder defaultClient(int timeoutMilles) {
        final Timeout timeout = Timeout.ofMilliseconds(timeoutMilles);

        PoolingHttpClientConnectionManager cm = PoolingHttpClientConnectionManagerBuilder.create()
                .setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(timeout).build())
                .setDefaultConnectionConfig(ConnectionConfig.custom().setConnectTimeout(timeout).setTimeToLive(timeout).build())
                .build();

        // The user agent is fixed, so requests do not carry the library's default versioned agent
        // string.
        return HttpClientBuilder.create().setConnectionManager(cm)
                .setDefaultRequestConfig(RequestConfig.custom().setResponseTimeout(timeout).build())
                .setUserAgent("Apache-HttpClient");
    }

}
