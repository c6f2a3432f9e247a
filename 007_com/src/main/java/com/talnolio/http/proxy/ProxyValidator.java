/*
 * Checks proxy settings by sending one GET to a fixed URL through a short-lived HTTP client built
 * with those settings. Only a 407 reply or an I/O failure counts as bad settings.
 */
package com.talnolio.http.proxy;

import com.talnolio.http.HttpClientHelper;
import com.talnolio.http.ProxyProvider;
import com.talnolio.javarebel.conf.RebelConf;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nonnull;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyValidator {
    private static final Logger log = LoggerFactory.getLogger(ProxyValidator.class);

    private final URI url;
    private final int timeout;

    public ProxyValidator(final URI url, final int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * Check if proxy has correct credentials set.
     * 
     * @return False on Http 407 or if the request fails, True otherwise
     */
    public boolean validateSettings(@Nonnull final ProxyProvider settings) {
        try {
            log.info("Validating proxy settings: {}", settings);
            // A new client per call carries the given timeout and proxy settings, and the user
            // agent carries the version from RebelConf. Automatic retries are off, so one refused
            // attempt gives one answer.
            final CloseableHttpClient http = HttpClientHelper.defaultClient(timeout, settings)
                    .disableAutomaticRetries()
                    .setUserAgent(String.format("JRebel-Proxy/%s", RebelConf.getRebelVersion()))
                    .build();
            try {
                CloseableHttpResponse response;
                response = http.execute(new HttpGet(url));
                // The body is drained before the status is read, so nothing is left unread when
                // the client closes.
                EntityUtils.consumeQuietly(response.getEntity());
                int statusCode = response.getCode();
                log.info("Validation request to {} - response: {}", url, statusCode);
                // Only 407 fails: a 200 gives true, a 500 gives true, a 407 gives false.
                return 407 != statusCode;
            }
            finally {
                // Closing in finally frees the client even when execute throws. An IOException
                // from close is caught below and turns the result into false.
                http.close();
            }
        }
        catch (IOException e) {
            log.info("Validation request to {} failed: {}", url, e);
            return false;
        }
    }

}
