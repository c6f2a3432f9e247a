/*
 * Sends HTTP POST requests to one fixed URL through Apache HttpClient instances cached per
 * ProxySettings value, where null means no proxy. getClient lazily builds a client under a class
 * lock via initClient and setProxy, so helpers with equal settings share one client and its
 * connection pool. makePostRequest adds the headers, the optional body and Basic credentials, then
 * retries failed attempts and may switch an HTTPS proxy to plain HTTP once.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.configuration.ProxySettings;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.IOException;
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
import org.apache.http.HttpStatus;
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

public class HttpClientHelper {

  private URL url;
  private Logger log;
  private final ProxySettings proxySettings;

  private String username;
  private String password;

  /**
   * A null key, which HashMap allows, holds the no-proxy client; nothing here removes entries, so
   * each distinct settings value keeps its client for the life of the class.
   */
  private static Map<ProxySettings, HttpClient> clients = new HashMap<ProxySettings, HttpClient>();

  /**
   * Synchronized so two threads asking for the same settings don't both build a client; initClient
   * is only reached from here, so its put also runs under this lock.
   */
  private static synchronized HttpClient getClient(ProxySettings settings) {
    if (!clients.containsKey(settings)) {
      initClient(settings);
    }
    return clients.get(settings);
  }

  public static void setDummyClient(HttpClient client, ProxySettings settings) {
    clients.put(settings, client);
  }

  private static void initClient(ProxySettings settings) {
    try {
      SchemeRegistry registry = new SchemeRegistry();
      registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));

      // Returning false trusts no certificate outright, so the socket factory falls back to the
      // default trust manager's checks for every server certificate.
      TrustStrategy trustStrategy = new TrustStrategy() {

        public boolean isTrusted(X509Certificate[] xcs, String string) throws CertificateException {
          return false;
        }
      };

      SSLSocketFactory socketFactory = new SSLSocketFactory(trustStrategy, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
      registry.register(new Scheme("https", 443, socketFactory));

      ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(registry);
      connManager.setMaxTotal(1000);
      connManager.setDefaultMaxPerRoute(1000);

      DefaultHttpClient client = new DefaultHttpClient(connManager, new DefaultHttpClient().getParams());

      if (settings != null) {
        setProxy(client, settings.getHost(), settings.getPort(), settings.getSchema(), settings.getUser(), settings.getPass());
      }

      clients.put(settings, client);
    }
    catch (Exception e) {
      // A setup failure is rethrown unchecked before the put runs, so nothing is cached and the
      // next getClient call tries again.
      throw new RemotingException("Unable to initialize HttpClient: " + e.getMessage(), e);
    }
  }

  /**
   * Sets the client-wide default proxy; credentials are registered only when a user is given and
   * are scoped to the proxy host and port.
   */
  private static void setProxy(DefaultHttpClient client, String proxyHost, int proxyPort, String schema, String user, String pass) {
    HttpHost proxy = new HttpHost(proxyHost, proxyPort, schema);
    client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

    if (user != null) {
      client.getCredentialsProvider().setCredentials(new AuthScope(proxyHost, proxyPort), new UsernamePasswordCredentials(user, pass));
    }
  }

  public HttpClientHelper(URL url, String username, String password, ProxySettings proxySettings, Logger logger) {
    this.url = url;
    log = logger;
    this.username = username;
    this.password = password;
    this.proxySettings = proxySettings;
  }

  public HttpResponse makePostRequest(Map<String, String> headers) throws IOException {
    return makePostRequest(headers, null);
  }

  public HttpResponse makePostRequest(Map<String, String> headers, byte[] payload) throws IOException {
    log.debug("Opening connection to " + url);

    if (proxySettings != null) {
      log.debug("Using proxy server " + proxySettings.getHost() + ":" + proxySettings.getPort());
      if (proxySettings.requiresAuth()) {
        log.debug("Logging in to proxy server with username " + proxySettings.getUser());
      }
    }

    HttpPost post = null;
    try {
      post = new HttpPost(url.toURI());
    }
    catch (URISyntaxException e) {
      throw new RemotingException(RemotingException.ErrorCode.INVALID_URL, "The remote machine's URL is in unsupported format", e);
    }

    for (Map.Entry<String, String> e : headers.entrySet()) {
      post.setHeader(e.getKey(), e.getValue());
    }

    if (payload != null) {
      // set body to HTTP request
      post.setEntity(new ByteArrayEntity(payload));
    }

    if (username != null && username.trim().length() > 0) {
      log.debug("Using username and password: " + username);
      post.setHeader("Authorization", "Basic " + IoUtil.encodeBase64(username + ":" + password));
    }

    HttpResponse response = null;
    // Allows up to four attempts; the HTTPS-proxy fallback gives one attempt back, which allows a
    // fifth.
    int resendCount = 4;
    IOException exception = null;
    boolean httpsFallbackReq = false, gotResponse = false;
    // Incremented before each execute and decremented on success or on the fallback, so after the
    // loop it counts failed attempts; for example, two protocol errors followed by a success leave
    // 2.
    int failedRequestsCount = 0;
    HttpClient client = getClient(proxySettings);
    
    while (resendCount > 0 && !gotResponse) {
      resendCount--;
      try {
        failedRequestsCount++;
        // IOExceptions other than the two caught below leave the method at once, with no retry.
        response = client.execute(post);
        failedRequestsCount--;
        exception = null;
        gotResponse = true;
      }
      catch (SSLPeerUnverifiedException e) {
        // Only an HTTPS proxy on a DefaultHttpClient gets the fallback; any other
        // SSLPeerUnverifiedException is stored and retried at once, without the pause used for
        // protocol errors.
        if (client instanceof DefaultHttpClient && proxySettings != null && proxySettings.getSchema().equals("https")) {
          exception = e;
          // The first such failure rewrites the shared client's proxy scheme to http and undoes
          // both counters, so it costs neither a retry nor a failure count; the change stays on
          // the cached client for later requests with these settings.
          if (!httpsFallbackReq) {
            resendCount++;
            failedRequestsCount--;
            log.debug("Got SSLPeerUnverifiedException while using HTTPS proxy. Falling back to HTTP proxy");
            setProxy((DefaultHttpClient)client, proxySettings.getHost(), proxySettings.getPort(), "http", proxySettings.getUser(),
                proxySettings.getPass());
            httpsFallbackReq = true;
          }
        } else {
         exception = e;
        }
      }
      catch (ClientProtocolException e) {
        exception = e;
        // Pauses 500 ms before the next attempt but not after the last one; an interrupt ends the
        // loop with this exception still stored, so it is thrown below.
        if (resendCount != 0)
            try {
                Thread.sleep(500L);
            }
            catch (InterruptedException e1)
            {
            	break;
            }
      }

    }

    // Success clears the stored exception, so one is left only if the last attempt failed; the
    // unstable-connection note is logged only when a later attempt succeeded.
    if (exception != null) {
      throw exception;
    }
    else if (failedRequestsCount > 0) {
      log.debug("Detected unstable connection to the server, count of failed requests is " + failedRequestsCount);
    }
    
    if (response.getStatusLine() != null) {
      log.debug("Response code: " + response.getStatusLine().getStatusCode());
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND && proxySettings != null) {
      }
    }

    log.debug("Response headers: " + Arrays.toString(response.getAllHeaders()));
    return response;
  }
}
