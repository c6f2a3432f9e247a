/*
 * Sends HTTP POST requests to one URL through an Apache HttpClient that is shared per proxy
 * setting. It adds caller headers, an optional byte body and optional Basic authorization. Clients
 * are built lazily in initClient and cached in the static clients map, so every helper with equal
 * proxy settings reuses one pooled connection manager and one set of proxy parameters.
 * makePostRequest retries protocol errors and switches an https proxy to http once when the peer
 * is unverified. It follows up to REDIRECT_LIMIT same-host 3xx redirects by recursing with the
 * target swapped into url.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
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
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.zeroturnaround.jrebel.client.hostenv.ProxySettings;

/**
 * This class provides REST API client capability that is used in remoting.
 */
public class HttpClientHelper {

  private static final Logger log = Logger.getInstance();

  /**
   * Used for both the connect timeout and the socket read timeout, so each is 10 seconds.
   */
  private static final int CONNECTION_TIMEOUT_IN_MS = 10000;

  /**
   * Not final because a redirect swaps it for the duration of the recursive request.
   */
  private URL url;

  private final ProxySettings proxySettings;

  private String username;

  private String password;

  /**
   * Static cache shared by all instances. HashMap accepts a null key, so every helper without a
   * proxy shares the one client stored under null.
   */
  private static Map<ProxySettings, HttpClient> clients = new HashMap<ProxySettings, HttpClient>();

  /**
   * Synchronized so that two threads asking for the same settings at once do not both build and
   * store a client.
   */
  private static synchronized HttpClient getClient(ProxySettings proxySettings) {
    if (!clients.containsKey(proxySettings)) {
      initClient(proxySettings);
    }
    return clients.get(proxySettings);
  }

  /**
   * Stores the given client under these settings, replacing any existing entry, so that later
   * getClient calls return it instead of building one.
   */
  public static void setDummyClient(HttpClient client, ProxySettings proxySettings) {
    clients.put(proxySettings, client);
  }

  /**
   * Empties the whole cache, so the next request for any settings builds a fresh client through
   * initClient.
   */
  public static void cleanDummyClient() {
    clients.clear();
  }

  /**
   * Builds a client with plain http on port 80 and TLS on port 443, a shared pool, optional proxy
   * and timeouts, then caches it under the given settings.
   */
  private static void initClient(ProxySettings proxySettings) {
    try {
      SchemeRegistry schemeRegistry = new org.apache.http.conn.scheme.SchemeRegistry();
      schemeRegistry.register(new org.apache.http.conn.scheme.Scheme("http", 80,
        org.apache.http.conn.scheme.PlainSocketFactory.getSocketFactory()));

      // defers certificate validation to the default trust managers
      TrustStrategy easyStrategy = new TrustStrategy() {
        @Override
        public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          return false;
        }
      };


      // The strict verifier requires the server certificate to match the requested host name, so a
      // certificate issued for another host fails the handshake.
      SSLSocketFactory sslSocketFactory = new SSLSocketFactory(easyStrategy, SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

      schemeRegistry.register(new org.apache.http.conn.scheme.Scheme("https", 443, sslSocketFactory));

      // A thread-safe pooled manager lets one client serve concurrent requests from many helpers.
      // With 1000 both in total and per route, a single host may use the whole pool.
      ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(schemeRegistry);
      connectionManager.setMaxTotal(1000);
      connectionManager.setDefaultMaxPerRoute(1000);
      // Copies the parameters of a throwaway DefaultHttpClient so the new client starts from
      // library defaults, which setProxy and configureTimeout then change.
      DefaultHttpClient client = new DefaultHttpClient(connectionManager, new DefaultHttpClient().getParams());

      // Without settings the client connects directly.
      if (proxySettings != null) {
        setProxy(client, proxySettings.getHost(), proxySettings.getPort(), proxySettings.getSchema(), proxySettings.getUser(), proxySettings.getPass());
      }

      configureTimeout(client);

      clients.put(proxySettings, client);
    } catch (Exception e) {
      // Any failure while building is wrapped, so callers see only RemotingException. Nothing is
      // cached, so the next call tries again.
      throw new RemotingException(RemotingException.ErrorCode.HTTP_CLIENT_INIT_ERROR, e);
    }
  }

  /**
   * Writes the proxy route into the client's params, so it applies to every later request made
   * with this cached client. Credentials are registered only when a user is given and are scoped
   * to the proxy host and port.
   */
  private static void setProxy(DefaultHttpClient client, String host, int port, String schema, String user, String pass) {
    HttpHost proxyHost = new HttpHost(host, port, schema);
    client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);

    if (user != null) {
      client.getCredentialsProvider().setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(user, pass));
    }
  }

  private static void configureTimeout(DefaultHttpClient client) {
    HttpParams params = client.getParams();
    HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_IN_MS);
    HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT_IN_MS);
  }

  /**
   * Create new {@link HttpClientHelper} instance for the given URL, credentials and proxy settings.
   *
   * @param url {@link java.net.URL}
   */
  public HttpClientHelper(URL url, String username, String password, ProxySettings proxySettings) {
    this.url = url;
    this.username = username;
    this.password = password;
    this.proxySettings = proxySettings;
  }

  /**
   * Creates POST request using URI provided in constructor with data provided in <code>Map</code>
   * <code>headers</code>
   * and makes call
   *
   * @param headers <code>Map</code> to insert as http headers.
   * @return <code>HttpResponse</code> object
   * @throws IOException in case if call has failed
   */
  public HttpResponse makePostRequest(Map<String, String> headers) throws IOException {
    return makePostRequest(headers, null);
  }

  /**
   * Creates POST request using URI provided in constructor with data provided in <code>Map</code>
   * <code>headers</code>
   * and makes call
   *
   * @param headers <code>Map</code> to insert as http headers.
   * @param content byte array ot insert as entity content of the request.
   * @return <code>HttpResponse</code> object
   * @throws IOException in case if call has failed
   */
  public HttpResponse makePostRequest(Map<String, String> headers, byte[] content) throws IOException {
    // Public calls start with the full redirect allowance.
    return makePostRequest(headers, content, REDIRECT_LIMIT);
  }

  /**
   * Counts redirect hops, not requests: the first request plus at most three hops, so a fourth 3xx
   * in a row is returned unfollowed.
   */
  private static final int REDIRECT_LIMIT = 3;

  /**
   * Builds the POST, runs the retry loop, then handles a 3xx by recursing with one less redirect
   * allowed. It returns the final response, or throws the last error if no attempt succeeded.
   */
  private HttpResponse makePostRequest(Map<String, String> headers, byte[] content, int redirectLimit) throws IOException {
    log.debug("Opening connection to " + url);
    if (proxySettings != null) {
      log.debug("Using proxy server " + proxySettings.getHost() + ":" + proxySettings.getPort());
      if (proxySettings.requiresAuth()) {
        log.debug("Logging in to proxy server with username " + proxySettings.getUser());
      }
    }


    HttpPost post = null;
    try {
      // The URL must also be a valid URI. One that is not is reported as INVALID_URL before any
      // network use.
      post = new HttpPost(url.toURI());
    } catch (URISyntaxException e) {
      throw new RemotingException(RemotingException.ErrorCode.INVALID_URL, e);
    }

    //Add headers to request
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      // setHeader replaces rather than adds, so each name is sent once.
      post.setHeader(entry.getKey(), entry.getValue());
    }

    if (content != null) {
      post.setEntity(new ByteArrayEntity(content));
    }

    // A null or blank user name skips Basic auth. Because it is set after the caller's headers,
    // this Authorization value overrides any passed in.
    if (username != null && username.trim().length() > 0) {
      log.debug("Using username and password: " + username);
      // For example, user dev with password pw encodes the string dev:pw.
      String token = IoUtil.encodeBase64(username + ":" + password);
      post.setHeader("Authorization", "Basic " + token);
    }
    HttpClient client = getClient(proxySettings);

    HttpResponse response = null;
    // At most four attempts, plus one extra attempt if the https-to-http proxy fallback happens.
    int count = 4;
    IOException thrown = null;
    boolean fallbackDone = false;
    boolean finished = false;
    // Raised before each execute and lowered on success or fallback, so it ends as the number of
    // failed attempts. For example, a protocol error followed by a success leaves 1.
    int connectionErrors = 0;
    while (count > 0 && !finished) {
      --count;
      try {
        ++connectionErrors;
        // IOExceptions other than the two caught below leave the method at once, without retry.
        response = client.execute(post);
        --connectionErrors;
        finished = true;
        // Clears an error from an earlier attempt so that a later success is not thrown away.
        thrown = null;
      } catch (SSLPeerUnverifiedException se) {
        //falling back to http if it was https proxy
        if (((client instanceof DefaultHttpClient) && proxySettings != null && proxySettings.getSchema().equals("https"))) {
          thrown = se;
          if (!fallbackDone) {
            // Refunds the attempt just used and does not count it as a connection error, so the
            // http proxy gets a fresh try.
            ++count;
            --connectionErrors;
            log.debug("Got SSLPeerUnverifiedException while using HTTPS proxy. Falling back to HTTP proxy");
            // Changes the proxy on the cached client itself, so every helper sharing these
            // settings uses the http proxy from then on.
            setProxy((DefaultHttpClient) client, proxySettings.getHost(), proxySettings.getPort(), "http", proxySettings.getUser(), proxySettings.getPass());
            fallbackDone = true;
          }
        } else {
          thrown = se;
        }
        // SSL retries go on at once, with no pause.
        continue;
      } catch (ClientProtocolException ce) {
        thrown = ce;
        // Waits half a second between protocol-error retries. After the last attempt, or on
        // interrupt, the loop ends with the error kept in thrown.
        if (count != 0) {
          try {
            Thread.sleep(500L);
          } catch (InterruptedException e) {
            break;
          }
        } else {
          break;
        }
      }
    }

    if (thrown != null) {
      throw thrown;
    }

    if (connectionErrors > 0) {
      log.debug("Detected unstable connection to the server, count of failed requests is " + connectionErrors);
    }


    if (response != null) {
      log.debug("Response headers: " + Arrays.toString(response.getAllHeaders()));
      if (response.getStatusLine() != null) {
        int statusCode = response.getStatusLine().getStatusCode();
        log.debug("Response code: " + statusCode);
        // A 404 through a proxy skips redirect handling and is returned as is. Without a proxy,
        // every status reaches the 3xx check.
        if (statusCode != 404 || proxySettings == null) {
          if (statusCode >= 300 && statusCode < 400) { //redirect code

            if (redirectLimit > 0) {
              String location = (response.getFirstHeader("Location") == null) ? null : response.getFirstHeader("Location").getValue();
              if (location != null) {
                try {
                  URL target = new URL(location);
                  // Targets on another host, and https-to-http downgrades, are handed back
                  // unfollowed.
                  if (!isSameHostRedirect(url, target)) {
                    log.info("Not following redirect to " + location + " - different host or insecure scheme");
                    return response;
                  }
                  // Posts the same headers and body to the target. The finally block restores url
                  // so that later calls on this helper start from the constructor URL again.
                  URL previous = this.url;
                  this.url = target;
                  try {
                    return makePostRequest(headers, content, redirectLimit - 1);
                  } finally {
                    this.url = previous;
                  }
                } catch (MalformedURLException me) {
                  // A relative or unparsable Location fails new URL, and the 3xx response is
                  // returned.
                  log.info("Not following redirect to " + location + " - " + me.toString());
                  return response;
                }
              }
            } else {
              // The 3xx response is still returned below.
              log.info("Not following redirect, limit exceeded.");
            }
          }
        }
      }
    }
    return response;
  }

  private static boolean isSameHostRedirect(URL from, URL to) {
    return to.getHost().equalsIgnoreCase(from.getHost())
      && !("https".equalsIgnoreCase(from.getProtocol()) && !"https".equalsIgnoreCase(to.getProtocol()));
  }
}
