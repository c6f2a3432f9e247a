/*
 * Sends report messages as JSON in HTTP POST requests to an event endpoint. init must run first,
 * because it sets the endpoint URL, which stays null until then. Each sendMessage call lets the
 * supplements hook adjust the message, takes one preferences snapshot, and then, as the message
 * type decides, posts an identify payload, a track payload, both or neither. marshal builds each
 * payload; HttpBackend posts it with Basic authorization and fails on any non-200 status, while
 * TestBackend, selected by a system property, only records payloads in memory.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.SysPropConf;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.backend.ISegmentIOBackendSupplements;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.backend.MetricsHttpClientHelper;
import org.zeroturnaround.javarebel.reporting.model.IReportMessage;
import org.zeroturnaround.javarebel.reporting.stats.IMetricsStatistics;

public class SegmentIOBackendLite implements MessageBackend.Lazy {

    public static final Logger log = LoggerFactory.getLogger("SegmentIO");

    /**
     * Production endpoint; init uses the staging one below when in-house metrics apply.
     */
    private static final String OCTOPUSH_URL = "https://api.metrics.example/v2/event";
    private static final String STAGING_OCTOPUSH_URL = "https://api-staging.metrics.example/v2/event";

    private final HttpBackend httpBackend;

    private final Preferences preferences;

    private final IMetricsStatistics statistics;

    private final ISegmentIOBackendSupplements supplements;

    /**
     * If initialised lazily we can adjust strategies to use in-house metrics storage depending on the installed user.
     */
    private volatile String url;

    /**
     * The backend is chosen once, at construction, from system properties; later property changes
     * do not swap it.
     */
    public SegmentIOBackendLite(IMetricsStatistics statistics, Preferences preferences, String ztApiToken, ISegmentIOBackendSupplements supplements) {
        this(getHttpBackend(false, ztApiToken), preferences, statistics, supplements);
    }

    private static HttpBackend getHttpBackend(boolean withProxy, String ztApiToken) {
        // With rebel.test.metrics set to true, nothing goes over the network and payloads collect
        // in TestBackend.DATA.
        if (SysPropConf.getBooleanOrDefault("rebel.test.metrics", false)) {
            log.info("Using TestBackend for metrics");
            return new TestBackend();
        } else {
            return new HttpBackend(ztApiToken);
        }
    }

    public SegmentIOBackendLite(final HttpBackend httpBackend, Preferences preferences, IMetricsStatistics statistics, ISegmentIOBackendSupplements supplements) {
        this.httpBackend = httpBackend;
        this.statistics = statistics;
        this.preferences = preferences;
        this.supplements = supplements;
    }

    @Override
    public void init(boolean isInHouseMetrics) {
        String defaultUrl = isInHouseMetrics ? STAGING_OCTOPUSH_URL : OCTOPUSH_URL;
        // rebel.mixpanel.url, when set, overrides both defaults whatever isInHouseMetrics says.
        url = SysPropConf.getString("rebel.mixpanel.url", defaultUrl);
    }

    @Override
    public void sendMessage(IReportMessage message) throws Exception {
        // Runs before the snapshot and marshalling, so any change the hook makes to the message or
        // preferences shows in both payloads.
        switchToHashDistinctIdIfRequired(message);

        // One snapshot serves both payloads, so identify and track carry the same user id even if
        // preferences change in between.
        PreferencesSnapshot readOnly = preferences.snapshot();
        if (message.getType().shouldIdentify(message.getLicenseInfo())) {
            sendMessage(message, readOnly, METHOD.IDENTIFY);
        }

        // shouldTrack receives the live preferences, not the snapshot that is used for
        // marshalling.
        if (message.getType().shouldTrack(message.getLicenseInfo(), preferences)) {
            sendMessage(message, readOnly, METHOD.TRACK);
        }
    }

    private void sendMessage(IReportMessage message, PreferencesSnapshot readOnly, METHOD method) throws Exception {
        sendMessage(marshal(message, readOnly, method), method, message.getType().useProxy());
    }

    private void switchToHashDistinctIdIfRequired(IReportMessage activateMessage) {
        supplements.switchToHashDistinctIdIfRequired(activateMessage, preferences);
    }

    /**
     * Synchronized so that posts from concurrent callers go out one at a time through the shared
     * backend.
     */
    private synchronized void sendMessage(String message, METHOD method, boolean useProxy) throws Exception {
        log.trace("Sending segmentIO message: {}, {}", method, message);

        httpBackend.sendMessage(url, message, method.getMethod());
    }

    /**
     * Every payload carries userId, id.type and a type of "track" or "identify"; the rest depends
     * on the method.
     */
    private String marshal(IReportMessage message, PreferencesSnapshot readOnly, METHOD method) {
        JSONObject obj = new JSONObject();
        obj.put("userId", message.getId(readOnly));
        obj.put("id.type", message.getDistinctIdType(readOnly));
        obj.put("type", method.getMethod());

        switch (method) {
            case TRACK:
                obj.put("event", message.getType().getName());
                obj.put("properties", addProperties(new JSONObject(), message.getTrackProperties()));
                break;
            case IDENTIFY:
            // Any method other than TRACK falls back to the identify layout.
            default:
                // Identify properties go in first and the identify info second, so on a shared key
                // the info value replaces the property value.
                obj.put("traits", addProperties(addProperties(new JSONObject(), message.getIdentifyProperties()), message.getIdentifyInfo( message, readOnly, statistics)));
                break;
        }

        // The timestamp is left out when null, so the receiving service assigns its own.
        String timestamp = message.getTimestamp();
        if (timestamp != null) {
            obj.put("timestamp", timestamp);
        }

        return obj.toString();
    }

    private enum METHOD {
        TRACK, IDENTIFY;

        /**
         * Gives the lower-case enum name, e.g. TRACK becomes "track", used both as the JSON type
         * and as the resource argument.
         */
        public String getMethod() {
            return name().toLowerCase(Locale.US);
        }
    }

    protected static class HttpBackend {

        /**
         * The same 3000 ms is used for connect, read, response and connection lifetime via
         * MetricsHttpClientHelper.
         */
        private final int timeout = 3000;

        private final String apiToken;

        protected HttpBackend(String ztApiToken) {
            apiToken = ztApiToken;
        }

        public void sendMessage(final String url, String message, String resource) throws Exception {
            HttpPost post = new HttpPost(url);

            // The token is put after "Basic " exactly as supplied; no encoding is done here.
            post.setHeader("Authorization", "Basic " + apiToken);
            post.setEntity(new StringEntity(message, ContentType.APPLICATION_JSON));

            // A new client is built for each message and closed in finally, so no connection pool
            // outlives a single send.
            final CloseableHttpClient client = createHttpClient();
            try {
                client.execute(post, new HttpClientResponseHandler<Object>() {
                    @Override
                    public Object handleResponse(ClassicHttpResponse response) throws IOException {
                        // The body is drained before the status check so the connection is
                        // released even when an IOException is thrown.
                        EntityUtils.consumeQuietly(response.getEntity());
                        // Only 200 counts as success; any other status, including other 2xx codes,
                        // makes sendMessage throw.
                        if (response.getCode() != 200) {
                            throw new IOException("HTTP request failed: "
                                    + response.getCode()
                                    + " "
                                    + response.getReasonPhrase());
                        }
                        return null;
                    }
                });
            } finally {
                client.close();
            }
        }

        protected CloseableHttpClient createHttpClient() {
            return MetricsHttpClientHelper.defaultClient(timeout).build();
        }
        
    }

    public static final class TestBackend extends HttpBackend {

        /**
         * Shared by every TestBackend instance; appends hold the list's own lock, so readers
         * should synchronize on DATA too.
         */
        public static final List<Object[]> DATA = new ArrayList<>();

        public TestBackend() {
            super("testToken");
        }

        @Override
        public void sendMessage(String url, String message, String resource) {
            synchronized (DATA) {
                log.info("TestBackend sending data: " + message);
                // Each entry is a pair of the time it was recorded and the JSON payload.
                DATA.add(new Object[] { Time.date(), message });
            }
        }

    }

    /**
     * A null map leaves the object unchanged; null values become JSONObject.NULL so their keys
     * still appear in the JSON.
     */
    private static <T> JSONObject addProperties(JSONObject jsonObject, Map<String, T> properties) {
        if (properties != null) {
            for (Map.Entry<String, T> entry : properties.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            }
        }
        return jsonObject;
    }

}
