/*
 * Sends HTTP POST requests to one fixed URL, optionally through a proxy, and returns the raw
 * response. Each instance keeps its URL, logger and proxy settings. The HttpClient itself comes
 * from a static cache keyed by those proxy settings, so helpers with equal settings share one
 * pooled client. The cache is filled lazily by getClient, or in advance by setDummyClient, and
 * getClient never replaces an entry that is already present.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.configuration.ProxySettings;
import com.talnolio.jrebel.remoting.log.Logger;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

public class HttpClientHelper {

    // we have to maintain static context of HttpClients for reuse of connections
    // one client with its own connection pool is kept per proxy setting
    private static Map<ProxySettings, HttpClient> clients = new HashMap<ProxySettings, HttpClient>();

    /**
     * Lookup and creation run under the class lock, so concurrent first requests with the same
     * settings build only one client. HashMap accepts a null key, so the no-proxy case gets its
     * own cache entry.
     */
    private static synchronized HttpClient getClient(ProxySettings proxySettings) {
        if (!clients.containsKey(proxySettings)) {
            initClient(proxySettings);
        }
        return clients.get(proxySettings);
    }

    /**
     * We are preregistering clients to cache to enable to use mock http services.
     */
    public static void setDummyClient(HttpClient client, ProxySettings proxySettings) {
        // Overwrites any client cached for equal settings; later requests with those settings use
        // this client.
        clients.put(proxySettings, client);
    }

    /**
     * Registers plain HTTP on port 80 and HTTPS on 443 with the default SSL socket factory, then
     * caches the client under the given settings.
     */
    private static void initClient(final ProxySettings proxySettings) {
        try {
            SchemeRegistry supportedSchemes = new SchemeRegistry();
            supportedSchemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            supportedSchemes.register(new Scheme("https", 443, sf));

            ThreadSafeClientConnManager threadSafeClientConnManager = new ThreadSafeClientConnManager(supportedSchemes);
            // Allows up to 1000 pooled connections in total and to any single route.
            threadSafeClientConnManager.setMaxTotal(1000);
            threadSafeClientConnManager.setDefaultMaxPerRoute(1000);

            // The throwaway DefaultHttpClient only supplies default parameters; the new client
            // runs on the pooled manager above.
            DefaultHttpClient client = new DefaultHttpClient(threadSafeClientConnManager, new DefaultHttpClient().getParams());
            // With null settings the client connects directly; otherwise every request is routed
            // through the proxy, and credentials are registered for that proxy host and port only
            // when authentication is required.
            if (proxySettings != null) {
                HttpHost proxy = new HttpHost(proxySettings.getHost(), proxySettings.getPort(), proxySettings.getSchema());
                client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                // And authentication
                if (proxySettings.requiresAuth())
                    client.getCredentialsProvider().setCredentials(
                            new AuthScope(proxySettings.getHost(), proxySettings.getPort()),
                            new UsernamePasswordCredentials(proxySettings.getUser(), proxySettings.getPass()));
            }
            clients.put(proxySettings, client);
        } catch (Exception e) {
            // Any failure, checked or not, becomes a RemotingException and nothing is cached, so
            // the next call tries again.
            throw new RemotingException("Unable to initialize HttpClient: " + e.getMessage(), e);
        }
    }

    private URL url;
    private Logger log;
    private ProxySettings proxySettings;

    public HttpClientHelper(URL url, ProxySettings proxySettings, Logger logger) {
        this.url = url;
        this.log = logger;
        this.proxySettings = proxySettings;
    }

    public HttpResponse makePostRequest(Map<String, String> headers) throws IOException {
        return makePostRequest(headers, null);
    }

    /**
     * Copies every header onto one POST, attaches the bytes as the body when they are given, and
     * runs it on the shared client. The headers map must not be null. The response entity is left
     * unread, so the caller must read or consume it to release the pooled connection.
     */
    public HttpResponse makePostRequest(Map<String, String> headers, byte[] content) throws IOException {
        log.debug("Opening connection to "+url);
        if(proxySettings!=null){
            log.debug("Using proxy server "+proxySettings.getHost()+":"+proxySettings.getPort());
            if(proxySettings.requiresAuth()){
                log.debug("Logging in to proxy server with username "+proxySettings.getUser());
            }
        }
        HttpPost request = null;
        try {
            // A URL that cannot become a URI is reported as INVALID_URL rather than as an
            // IOException.
            request = new HttpPost(url.toURI());
        } catch (URISyntaxException e) {
            throw new RemotingException(
                RemotingException.ErrorCode.INVALID_URL,
                "The remote machine's URL is in unsupported format",
                e
            );
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            request.setHeader(entry.getKey(), entry.getValue());
        }
        if (content != null)
            request.setEntity(new ByteArrayEntity(content));

        HttpResponse response = HttpClientHelper.getClient(proxySettings).execute(request);

        log.debug("Response headers: " + Arrays.toString(response.getAllHeaders()));

        return response;
    }
}
