/*
 * Sends POST requests to one remote URL through Apache HttpClient instances that are cached per
 * ProxySettings and shared by every helper instance. makePostRequest builds the request from
 * caller headers, an optional byte body and an optional Basic authorization header. It then
 * fetches the client for its proxy settings through the synchronized getClient, which creates one
 * the first time those settings are seen. Each created client pools up to 1000 connections and
 * registers plain HTTP on port 80 and SSL on port 443, and setDummyClient can preload the cache so
 * that no real client is built. If SSL peer verification fails through an HTTPS proxy, the cached
 * client is switched to an HTTP proxy and the request is retried.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.RemotingException.ErrorCode;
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
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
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

  private ProxySettings proxySettings;

  private String username;
  private String password;

  /**
   * Keyed by ProxySettings, with a null key for the no-proxy client; HashMap lookups use
   * ProxySettings equality, so equal settings from different helpers share one client and its
   * connection pool.
   */
  private static Map<ProxySettings, HttpClient> clients = new HashMap<ProxySettings, HttpClient>();

  /**
   * Creates the client on the first request for these settings; because the method is static and
   * synchronized, two threads cannot build separate clients for the same key.
   */
  private synchronized static HttpClient getClient(ProxySettings settings) {
    if (!clients.containsKey(settings)) {
      initClient(settings);
    }
    return clients.get(settings);
  }
  
  /**
   * Stores the given client under the settings key, replacing any cached one, so later getClient
   * calls for equal settings return it without building a real client.
   */
  public static void setDummyClient(HttpClient dummyClient, ProxySettings settings){
    clients.put(settings, dummyClient);
  }

  private static void initClient(ProxySettings settings) {
    try {
      SchemeRegistry supportedSchemes = new SchemeRegistry();
      supportedSchemes.register(new Scheme("http", 80, PlainSocketFactory
          .getSocketFactory()));

      // Returning false makes SSLSocketFactory fall back to the default trust managers to check
      // the certificate chain, instead of accepting it by this strategy alone.
      TrustStrategy trustStrategy = new TrustStrategy() {
        public boolean isTrusted(final X509Certificate[] certificate, final String authType) throws CertificateException {
          return false;
        }
      };

      SSLSocketFactory socketFactory = new SSLSocketFactory(
          trustStrategy, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

      supportedSchemes.register(new Scheme("https", 443, socketFactory));

      ClientConnectionManager mgr = new ThreadSafeClientConnManager(supportedSchemes);
      if (mgr instanceof ThreadSafeClientConnManager) {
        ThreadSafeClientConnManager tsccm = (ThreadSafeClientConnManager) mgr;
        // Raises the pool limits so up to 1000 concurrent requests, even all to the same host, can
        // hold connections at once.
        tsccm.setMaxTotal(1000);
        tsccm.setDefaultMaxPerRoute(1000);
      }
      //params should be specified as parameter when requesting a client using the constructor, so the supportedSchemes registry is taken in account.
      DefaultHttpClient h = new DefaultHttpClient(mgr, new DefaultHttpClient().getParams());

      // Null settings leave the client without a proxy, and that client is still cached under the
      // null key.
      if (settings != null) {
        setProxy(h, settings.getHost(), settings.getPort(), settings.getSchema(), settings.getUser(), settings.getPass());
      }
      clients.put(settings, h);
    }
    catch (Exception e) {
      // Any setup failure is wrapped here, and nothing is stored in the map, so the next getClient
      // call for the same settings tries again.
      throw new RemotingException("Unable to initialize HttpClient: " + e.getMessage(), e);
    }
  }

  /**
   * Sets the proxy as the client's default route and, only when username is non-null, registers
   * credentials scoped to that proxy host and port; the password may be null.
   */
  private static void setProxy(DefaultHttpClient h, String host, int port, String scheme, String username, String password) {
    HttpHost proxy = new HttpHost(host, port, scheme);
    h.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

    if (username != null) {
      h.getCredentialsProvider().setCredentials(
          new AuthScope(host, port),
          new UsernamePasswordCredentials(username, password));
    }
  }

  public HttpClientHelper(URL url, String username, String password, ProxySettings proxy, Logger log) {
    this.url = url;
    this.log = log;
    this.username = username;
    this.password = password;
    this.proxySettings = proxy;
  }

  /**
   * Sends a POST without a body; headers must not be null, because the map is iterated.
   */
  public HttpResponse makePostRequest(Map<String, String> headers) throws IOException {
    return makePostRequest(headers, null);
  }

  public HttpResponse makePostRequest(Map<String, String> headers, byte[] content) throws IOException {
    log.debug("Opening connection to " + url);

    if (proxySettings != null) {
      log.debug("Using proxy server " + proxySettings.getHost() + ":" + proxySettings.getPort());
      if (proxySettings.requiresAuth()) {
        log.debug("Logging in to proxy server with username " + proxySettings.getUser());
      }
    }

    HttpPost request = null;
    try {
      // A URL that cannot be converted to a URI, such as one containing an unescaped space, fails
      // here as INVALID_URL before any network work.
      request = new HttpPost(url.toURI());
    }
    catch (URISyntaxException e) {
      throw new RemotingException(ErrorCode.INVALID_URL, "The remote machine's URL is in unsupported format", e);
    }
    // setHeader replaces rather than appends, so each header name carries a single value.
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      request.setHeader(entry.getKey(), entry.getValue());
    }

    if (content != null) {
      request.setEntity(new ByteArrayEntity(content));
    }

    // A blank username such as "  " sends no authorization. With username u and password null, the
    // string u:null is what gets encoded, and this header overrides any Authorization entry passed
    // in headers.
    if ((username != null) && (username.trim().length() > 0)) {
      log.debug("Using username and password: " + username);
      request.setHeader("Authorization", "Basic " + IoUtil.encodeBase64(username + ":" + password));
    }
    // This client is shared by all helpers whose proxy settings are equal.
    HttpClient client = getClient(proxySettings);
    HttpResponse response = null;
    try {
      response = client.execute(request);
    }
    catch (SSLPeerUnverifiedException e) {
      // The retry happens once and rewrites the proxy on the shared cached client, so every later
      // request using these settings also goes through the HTTP proxy. Any other SSL failure, or a
      // client that is not a DefaultHttpClient, is rethrown.
      if ((client instanceof DefaultHttpClient) && proxySettings != null && proxySettings.getSchema().equals("https")) {
        log.debug("Got SSLPeerUnverifiedException while using HTTPS proxy. Falling back to HTTP proxy");
        DefaultHttpClient defaultHttpClient = (DefaultHttpClient) client;
        setProxy(defaultHttpClient, proxySettings.getHost(), proxySettings.getPort(), "http", proxySettings.getUser(), proxySettings.getPass());
        response = client.execute(request);
      } else throw e;
    }

    log.debug("Response headers: " + Arrays.toString(response.getAllHeaders()));

    return response;
  }

}
