/*
 * Sends HTTP POST requests through Apache HttpClient instances that are cached per proxy setting
 * and shared by all helper instances. A caller builds a helper with a URL, optional basic-auth
 * credentials and optional proxy settings, then calls makePostRequest. The first request for a
 * given proxy setting creates a pooled client with plain and TLS schemes, the proxy route and
 * timeouts, and later requests with that setting reuse it. Each request is retried on protocol and
 * peer-verification failures, may switch an HTTPS proxy to HTTP once, and follows up to three
 * redirects by changing the helper's URL and recursing.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.configuration.ProxySettings;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Utility class wrapping the Apache HTTP client library to use connection
 * pooling and support for proxy servers.
 */
public class HttpClientHelper {
  private static final Logger log = Logger.getInstance();

  // Connection timeout in milliseconds
  // (there is also a timeout for waiting on data, set the same)
  @SuppressWarnings("MagicNumber")
  private static final int CONNECTION_TIMEOUT_IN_MS = 10000;

  private URL url;
  private final ProxySettings proxySettings;
  private String username;
  private String password;

  /**
   * Cache of clients keyed by proxy settings; null is the key for direct connections, which
   * HashMap allows. Entries are only removed by cleanDummyClient, which empties the whole map.
   */
  private static Map<ProxySettings, HttpClient> clients = new HashMap<ProxySettings, HttpClient>();

  /**
   * Synchronized so two threads asking for the same settings don't both build a client; initClient
   * stores the new client in the map itself, which is why the lookup comes after it.
   */
  private synchronized static HttpClient getClient(ProxySettings proxySettings) {
    // If this is the first request, initialize the static HttpClient
    if (!clients.containsKey(proxySettings)) {
      initClient(proxySettings);
    }
    return clients.get(proxySettings);
  }

  /**
   * Because getClient only builds a client when the key is absent, a client installed here is
   * returned for every later request with the same settings.
   */
  public static void setDummyClient(HttpClient dummyClient, ProxySettings proxySettings) {
    clients.put(proxySettings, dummyClient);
  }

  public static void cleanDummyClient() {
    clients.clear();
  }

  /**
   * Any failure while building is wrapped in an HTTP_CLIENT_INIT_ERROR RemotingException and
   * nothing is stored, so the next getClient call for these settings tries again.
   */
  private static void initClient(ProxySettings proxySettings) {
    try {
      SchemeRegistry schemeRegistry = new SchemeRegistry();
      schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));

      TrustStrategy trustStrategy = new TrustStrategy() {
        @Override
        public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          // Returning false trusts no certificate outright and leaves the decision to the default
          // trust managers.
          return false;
        }
      };

      SSLSocketFactory sslSocketFactory = new SSLSocketFactory(trustStrategy, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
      schemeRegistry.register(new Scheme("https", 443, sslSocketFactory));

      ThreadSafeClientConnManager clientConnectionManager = new ThreadSafeClientConnManager(schemeRegistry);
      // Both limits are 1000, so a single route may take the whole pool.
      clientConnectionManager.setMaxTotal(1000);
      clientConnectionManager.setDefaultMaxPerRoute(1000);
      // The parameters of a throwaway default client seed this client's parameters, which setProxy
      // and configureTimeout then change.
      DefaultHttpClient client = new DefaultHttpClient(clientConnectionManager, new DefaultHttpClient().getParams());

      if (proxySettings != null) {
        // set proxy settings
        setProxy(client, proxySettings.getHost(), proxySettings.getPort(), proxySettings.getSchema(), proxySettings.getUser(), proxySettings.getPass());
      }

      configureTimeout(client);
      clients.put(proxySettings, client);
    } catch (Exception e) {
      throw new RemotingException(RemotingException.ErrorCode.HTTP_CLIENT_INIT_ERROR, e);
    }
  }

  /**
   * Setting DEFAULT_PROXY replaces any proxy set before, which is how the HTTPS-to-HTTP fallback
   * rewrites a client already held in the cache. Credentials are scoped to the proxy host and port
   * and are only added when a user is given.
   */
  private static void setProxy(DefaultHttpClient client, String host, int port, String schema, String user, String pass) {
    HttpHost proxy = new HttpHost(host,
                                  port,
                                  schema);

    client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    if (user != null) {
      client.getCredentialsProvider().setCredentials(new AuthScope(host, port),
                                                     new UsernamePasswordCredentials(user, pass));
    }
  }

  private static void configureTimeout(DefaultHttpClient client) {
    HttpParams httpParameters = client.getParams();

    // Set the timeout in milliseconds until a connection is established.
    HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_IN_MS);

    // Set the default socket timeout (SO_TIMEOUT)
    // in milliseconds which is the timeout for waiting for data.
    HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT_IN_MS);
  }

  /**
   * Creates a new instance for the given <code>url</code>, <code>user</code> and <code>password</code>.
   *
   * @param url      the target URL; cannot be null
   * @param username The HTTP basic authentication user id (optional)
   * @param password The HTTP basic authentication password (optional)
   * @param proxySettings proxy settings for this request, can be null
   */
  public HttpClientHelper(URL url, String username, String password, ProxySettings proxySettings) {
    super();
    this.url = url;
    this.username = username;
    this.password = password;
    this.proxySettings = proxySettings;
  }

  public HttpResponse makePostRequest(Map<String, String> headers) throws IOException {
    return makePostRequest(headers, null);
  }

  public HttpResponse makePostRequest(Map<String, String> headers, byte[] content) throws IOException {
    return makePostRequest(headers, content, 3);
  }

  /**
   * redirectAttemptsLeft drops by one per followed redirect; the public entry points start it at
   * 3, so in a chain of four 3xx responses the fourth is returned unfollowed.
   */
  private HttpResponse makePostRequest(Map<String, String> headers, byte[] content, int redirectAttemptsLeft) throws IOException {

    log.debug("Opening connection to " + url);
    if (proxySettings != null) {
      log.debug("Using proxy server " + proxySettings.getHost() + ':' + proxySettings.getPort());
      if (proxySettings.requiresAuth()) {
        log.debug("Logging in to proxy server with username " + proxySettings.getUser());
      }
    }

    HttpPost post;
    try {
      // A URL that is not a valid URI becomes an INVALID_URL RemotingException before any network
      // call.
      post = new HttpPost(url.toURI());
    } catch (URISyntaxException e) {
      throw new RemotingException(RemotingException.ErrorCode.INVALID_URL, e);
    }

    // Set common headers
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      post.setHeader(entry.getKey(), entry.getValue());
    }
    if (content != null) {
      post.setEntity(new ByteArrayEntity(content));
    }

    // The Authorization header is only set for a non-blank username, and because it is set after
    // the caller's headers it overrides any Authorization entry among them.
    if (username != null && username.trim().length() > 0) {
      log.debug("Using username and password: " + username);
      post.setHeader("Authorization", "Basic " + IoUtil.encodeBase64(username + ':' + password));
    }

    // Configure HttpClient, set proxy settings
    HttpClient client = getClient(proxySettings);
    HttpResponse response = null;

    // Up to four executions in total. A ClientProtocolException waits 500 ms before the next
    // attempt unless it was the last one; an SSLPeerUnverifiedException retries at once; any other
    // IOException leaves the method straight away.
    final int maxAttempts = 4;
    int counter = maxAttempts;
    IOException retry = null;
    // fall back to HTTP proxy if HTTPS couldn't connect
    boolean httpsFallback = false;
    boolean responseSuccess = false;
    // unstableCounter goes up before each execute and back down on success, so after the loop it
    // holds the number of failed attempts; two protocol errors followed by a success leave it at
    // 2.
    int unstableCounter = 0;
    while (counter > 0 && !responseSuccess) {
      counter--;
      try {
        unstableCounter++;
        response = client.execute(post);
        unstableCounter--;
        responseSuccess = true; // we got here => success
        retry = null;
      } catch (SSLPeerUnverifiedException e) {
        // Only an HTTPS proxy on a DefaultHttpClient gets the fallback, and only once: counter++
        // returns the spent attempt and unstableCounter-- drops the failure, so the switch does
        // not use up one of the four tries. The change is made on the shared cached client, so
        // later requests with the same settings also go through the HTTP proxy.
        if (client instanceof DefaultHttpClient && proxySettings != null && proxySettings.getSchema().equals("https")) {
          retry = e;
          if (!httpsFallback) {
            // reset unstable counter for fallback
            counter++;
            unstableCounter--;
            log.debug("Got SSLPeerUnverifiedException while using HTTPS proxy. Falling back to HTTP proxy");
            setProxy((DefaultHttpClient)client, proxySettings.getHost(), proxySettings.getPort(), "http", proxySettings.getUser(), proxySettings.getPass());
            httpsFallback = true;
          }
        } else {
          retry = e;
        }
      } catch (ClientProtocolException e) {
        // we got HTTP error => keep trying
        retry = e;
        if (counter != 0) {
          try {
            Thread.sleep(500);
          } catch (InterruptedException e1) {
            // On interrupt the loop stops and the protocol exception still held in retry is
            // thrown.
            break;
          }
        }
      }
    }

    // retry is cleared on success, so it is non-null only when every attempt failed or the wait
    // was interrupted.
    if (retry != null) {
      throw retry;
    }

    if (unstableCounter > 0) {
      log.debug("Detected unstable connection to the server, count of failed requests is " + unstableCounter);
    }

    if (response != null) {
      log.debug("Response headers: " + Arrays.toString(response.getAllHeaders()));
      if (response.getStatusLine() != null) {
        int statusCode = response.getStatusLine().getStatusCode();
        log.debug("Response code: " + statusCode);
        // Only statuses from 300 to 399 lead to redirect handling; other statuses, and a 3xx
        // without a Location header, are returned unchanged.
        if (!(statusCode == 404 && proxySettings != null) && statusCode >= 300 && statusCode < 400) {
          if (redirectAttemptsLeft > 0) {
            String location = response.getFirstHeader("Location") != null ? response.getFirstHeader("Location").getValue() : null;
            if (location != null) {
              try {
                URL target = new URL(location);
                // Credentials are dropped when the target host differs, ignoring case, or when an
                // HTTPS URL would move to a non-HTTPS one; a redirect from https to http on the
                // same host clears them, while one from http to https on the same host keeps them.
                if (target.getHost() == null || !target.getHost().equalsIgnoreCase(url.getHost())
                    || "https".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(target.getProtocol())) {
                  username = null;
                  password = null;
                }
                // The helper's url and credentials are changed in place, so later calls on this
                // instance go to the redirect target.
                url = target;
                return makePostRequest(headers, content, redirectAttemptsLeft - 1);
              } catch (MalformedURLException ignored) {
                // not a valid url => just continue, user needs to look at this
                log.info("Not following redirect to " + location + " - " + ignored.toString());
                // A relative or otherwise unparseable Location is not followed, and the 3xx
                // response itself is returned.
                return response;
              }
            }
          } else {
            log.info("Not following redirect, limit exceeded.");
          }
        }
      }
    }

    return response;
  }
}
