/*
 * Sends report messages as JSON in HTTP POST requests to an event endpoint. Each message can
 * produce up to two calls: an identify call with traits and a track call with an event name and
 * properties, each allowed or not by the message type. init must run first, because it sets the
 * target URL from the "rebel.mixpanel.url" setting or the production or staging default. The two
 * HttpBackend fields differ only in proxy use, and the message type picks which one is used. When
 * the test flag is set, TestBackend records payloads in a static list instead of sending them.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import com.talnolio.http.HttpClientHelper;
import com.talnolio.http.ProxyProvider;
import com.talnolio.http.ProxySelector;
import com.talnolio.http.proxy.HttpProxyHolder;
import com.talnolio.http.proxy.NoProxyProvider;
import com.talnolio.javarebel.conf.RebelConf;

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
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.backend.ISegmentIOBackendSupplements;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.model.IReportMessage;
import org.zeroturnaround.javarebel.reporting.stats.IMetricsStatistics;

public class SegmentIOBackend implements MessageBackend.Lazy {
    
    public static final Logger log = LoggerFactory.getLogger("SegmentIO");

    private static final String OCTOPUSH_URL = "https://api.vendor.example/v2/event";
    private static final String STAGING_OCTOPUSH_URL = "https://api-staging.vendor.example/v2/event";

    /**
     * The lower-cased name, "track" or "identify", fills the JSON "type" field and is passed to
     * the backend as the resource.
     */
    private enum METHOD {
        TRACK, IDENTIFY;
        
        public String getMethod() {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }

    private final HttpBackend httpBackend;
    private final HttpBackend proxyHttpBackend;
    private final Preferences preferences;
    private final IMetricsStatistics statistics;

    /**
     * Written by init and read on every send. volatile makes the write visible to sending threads.
     */
    private volatile String url;
    private final ISegmentIOBackendSupplements supplements;

    /**
     * Read only when the public four-argument constructor runs. If it is false at that moment,
     * proxyHttpBackend is left null.
     */
    public static boolean PROXY_SUPPORTED = true;

    public SegmentIOBackend(IMetricsStatistics statistics, Preferences preferences, String ztApiToken, ISegmentIOBackendSupplements supplements) {
        this(getHttpBackend(false, ztApiToken), PROXY_SUPPORTED ? getHttpBackend(true, ztApiToken) : null, preferences, statistics, supplements);
    }

    /**
     * The test flag is checked on each call, so with it set, both fields get separate TestBackend
     * instances that share the static DATA list.
     */
    private static HttpBackend getHttpBackend(boolean withProxy, String apiToken) {
        if (RebelConf.getBooleanOrDefault("rebel.test.metrics", false)) {
            log.info("Using TestBackend for metrics");
            return new TestBackend();
        }
        if (!withProxy) {
            return new HttpBackend(apiToken);
        } else {
            return new ProxyHttpBackend(apiToken);
        }
    }

    /**
     * The same backend serves both paths, so useProxy makes no difference with this constructor.
     */
    public SegmentIOBackend(HttpBackend httpBackend, Preferences preferences, IMetricsStatistics statistics, ISegmentIOBackendSupplements supplements) {
        this(httpBackend, httpBackend, preferences, statistics, supplements);
    }

    private SegmentIOBackend(HttpBackend httpBackend, HttpBackend proxyHttpBackend, Preferences preferences, IMetricsStatistics statistics, ISegmentIOBackendSupplements supplements) {
        this.httpBackend = httpBackend;
        this.proxyHttpBackend = proxyHttpBackend;
        this.statistics = statistics;
        this.preferences = preferences;
        this.supplements = supplements;
    }

    @Override
    public void init(boolean isInHouseMetrics) {
        String defaultUrl = isInHouseMetrics ? STAGING_OCTOPUSH_URL : OCTOPUSH_URL;
        url = RebelConf.getString("rebel.mixpanel.url", defaultUrl);
    }

    @Override
    public void sendMessage(IReportMessage message) throws Exception {
        // Runs before the snapshot is taken, so any preference change it makes is seen by both
        // calls below.
        switchToHashDistinctIdIfRequired(message);
        // One snapshot is shared by identify and track, so both read the same id and id type.
        PreferencesSnapshot readOnly = preferences.snapshot();
        if (message.getType().shouldIdentify(message.getLicenseInfo())) {
            sendMessage(message, readOnly, METHOD.IDENTIFY);
        }
        // shouldTrack gets the live preferences rather than the snapshot.
        if (message.getType().shouldTrack(message.getLicenseInfo(), preferences)) {
            sendMessage(message, readOnly, METHOD.TRACK);
        }
    }

    private void sendMessage(IReportMessage message, PreferencesSnapshot readOnly, METHOD method) throws Exception {
        String marshal = marshal(message, readOnly, method);
        sendMessage(marshal, method, message.getType().useProxy());
    }

    private void switchToHashDistinctIdIfRequired(IReportMessage activateMessage) {
        supplements.switchToHashDistinctIdIfRequired(activateMessage, preferences);
    }

    /**
     * synchronized, so sends through one instance go out one at a time.
     */
    private synchronized void sendMessage(String message, METHOD method, boolean useProxy) throws Exception {
        log.trace("Sending segmentIO message: {}, {}", method, message);
        if (useProxy) {
            proxyHttpBackend.sendMessage(url, message, method.getMethod());
        } else {
            httpBackend.sendMessage(url, message, method.getMethod());
        }
    }

    /**
     * A TRACK call yields {"userId":…, "id.type":…, "type":"track", "event":…, "properties":{…}}
     * plus "timestamp" when it is non-null.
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
            default:
                // Identify properties go in first, then the identify info. A key present in both
                // keeps the identify info value.
                obj.put("traits", addProperties(addProperties(new JSONObject(), message.getIdentifyProperties()), message.getIdentifyInfo(message, readOnly, statistics)));
                break;
        }
        String timestamp = message.getTimestamp();
        if (timestamp != null) {
            obj.put("timestamp", timestamp);
        }

        return obj.toString();
    }

    /**
     * Each call builds a new client with a 3000 ms timeout and closes it in finally.
     */
    protected static class HttpBackend {
        private final int timeout = 3000;
        private final String apiToken;

        protected HttpBackend(String apiToken) {
            this.apiToken = apiToken;
        }

        public void sendMessage(String url, String message, String resource) throws Exception {
            final HttpPost post = new HttpPost(url);
            // The token is placed after "Basic " exactly as given. It is not encoded here.
            post.setHeader("Authorization", "Basic " + apiToken);

            StringEntity requestEntity = new StringEntity(message, ContentType.APPLICATION_JSON);
            post.setEntity(requestEntity);

            CloseableHttpClient client = createHttpClient();
            try {
                client.execute(post, new HttpClientResponseHandler<Object>() {
                    @Override
                    public Object handleResponse(final ClassicHttpResponse response) throws IOException {
                        EntityUtils.consumeQuietly(response.getEntity());
                        if (response.getCode() != 200) {
                            throw new IOException("HTTP request failed: "+response.getCode()+" "+response.getReasonPhrase());
                        }
                        return null;
                    }
                });
            } finally {
                client.close();
            }
        }

        /**
         * No proxy is used, so connections are direct. ProxyHttpBackend overrides only this
         * method.
         */
        protected CloseableHttpClient createHttpClient() {
            return HttpClientHelper.defaultClient(timeout, new NoProxyProvider()).build();
        }
    }

    private static class ProxyHttpBackend extends HttpBackend {
        /**
         * Proxy settings come from the shared holder and are fixed for each backend instance when
         * it is created.
         */
        private final ProxyProvider proxyProvider = new ProxySelector(HttpProxyHolder.getMixpanelInstance());

        ProxyHttpBackend(String apiToken) {
            super(apiToken);
        }

        protected CloseableHttpClient createHttpClient() {
            return HttpClientHelper.defaultClient(super.timeout, proxyProvider).build();
        }
    }

    /**
     * Records [time, json] pairs and ignores the URL and resource. Writes are synchronized on
     * DATA, because it is a static list shared by all instances.
     */
    public static final class TestBackend extends HttpBackend {
        public static final List<Object[]> DATA = new ArrayList<Object[]>(); 
        public TestBackend() {
            super("testToken");
        }

        @Override
        public void sendMessage(String url, String message, String resource) {
            synchronized (DATA) {
                log.info("TestBackend sending data: " + message);
                DATA.add(new Object[] {Time.date(), message});
            } 
        };
    }

    /**
     * org.json drops a key when it is put with null, so null values become JSONObject.NULL to keep
     * the key. A null map leaves the object unchanged.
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
