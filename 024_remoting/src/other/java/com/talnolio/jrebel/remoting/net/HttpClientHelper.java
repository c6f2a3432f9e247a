/*
 * Sends HTTP POST requests to a remoting server URL through Apache HttpClient, with optional proxy
 * and Basic authentication. The proxy is looked up for the URL at construction, and one HttpClient
 * is built lazily and cached per proxy setting in a static map shared by all helpers. The private
 * makePostRequest builds the request and retries failed executions. It also switches from an HTTPS
 * to an HTTP proxy scheme once on an SSL peer error, maps 401 and 407 to RemotingException, and
 * follows up to three redirects by recursing with the new URL.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.ClientProtocolException;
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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class HttpClientHelper
{
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(HttpClientHelper.class);

  private static final int CONNECTION_TIMEOUT_IN_MS = 10000;

  /**
   * Not final: a followed redirect replaces it, so later requests from the same helper go to the
   * redirect target.
   */
  private URL url;
  private final ProxySettings proxySettings;
  private String username;
  private String password;
  
  // One client per proxy configuration
  private static Map<ProxySettings, HttpClient> clients = new HashMap<ProxySettings, HttpClient>();
  
  /**
   * Synchronized so that concurrent first requests for the same proxy settings build only one
   * client; a null key stands for direct connections, which HashMap allows.
   */
  private static synchronized HttpClient getClient(ProxySettings proxySettings) {
    if (!clients.containsKey(proxySettings)) {
      initClient(proxySettings);
    }

    return clients.get(proxySettings);
  }
  
  /**
   * Replaces the cached client for these proxy settings, so later requests with them use the given
   * client instead of building one.
   */
  public static void setDummyClient(HttpClient dummy, ProxySettings proxySettings) {
    clients.put(proxySettings, dummy);
  }
  
  /**
   * Empties the whole cache, so the next request for any proxy setting builds a new client.
   */
  public static void cleanDummyClient() {
    clients.clear();
  }
  
  private static void initClient(ProxySettings proxySettings) {
    try {
      // Setup the HttpClient with the given Scheme Registry
      SchemeRegistry supportedSchemes = new SchemeRegistry();
  
      supportedSchemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
      SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
      supportedSchemes.register(new Scheme("https", 443, socketFactory));
  
      ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(supportedSchemes);
      // Both limits are 1000, so a single route may use the whole pool.
      connectionManager.setMaxTotal(1000);
      connectionManager.setDefaultMaxPerRoute(1000);
  
      // Starts from the default client parameters, which the proxy and timeout settings below then
      // change.
      DefaultHttpClient client = new DefaultHttpClient(connectionManager, new DefaultHttpClient().getParams());
  
      if (proxySettings != null) {
        // The proxy is first addressed with the https scheme; makePostRequest may later switch
        // this cached client to http.
        setProxy(client, proxySettings.proxyHost, proxySettings.proxyPort, "https", proxySettings.proxyUser, proxySettings.proxyPassword == null ? null :new String(proxySettings.proxyPassword));
      }
  
      configureTimeout(client);
      clients.put(proxySettings, client);
    } catch (Exception ex) {
      throw new RemotingException(RemotingException.ErrorCode.HTTP_CLIENT_INIT_ERROR, ex);
    }
  }

  private static void setProxy(DefaultHttpClient client, String proxyHost, int proxyPort, String schemeName, String proxyUser, String proxyPassword) {
    HttpHost proxy = new HttpHost(proxyHost, proxyPort, schemeName);

    client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

    // Credentials are scoped to the proxy host and port only, so they are matched to the proxy and
    // not to the target server.
    if (proxyUser != null) {
      AuthScope scope = new AuthScope(proxyHost, proxyPort);
      client.getCredentialsProvider().setCredentials(scope, HttpClientBuilder.makeProxyCredentials(proxyUser, proxyPassword));
    }
  }

  private static void configureTimeout(DefaultHttpClient client) {
    HttpParams params = client.getParams();

    // 10 000 ms applies both to opening the connection and to waiting for data on it.
    HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_IN_MS);
    HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT_IN_MS);
  }

	public HttpClientHelper(URL url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
		// The proxy is chosen once per helper, for the URL given here, and is not looked up again
		// after a redirect changes the URL.
		proxySettings = JRebelClientAdapter.getInstance().getClientSettings().getProxyFor(url);
	}

  public HttpResponse makePostRequest(Map<String, String> reqHeaders)
				throws IOException
	{
    return makePostRequest(reqHeaders, null);
  }

  public HttpResponse makePostRequest(Map<String, String> reqHeaders, byte[] requestEntryData)
				throws IOException
	{
    // Up to three redirects may be followed before a 3xx response is returned as is.
    return makePostRequest(reqHeaders, requestEntryData, 3);
  }

  @NotNull
  private HttpResponse makePostRequest(Map<String, String> reqHeaders, byte[] requestEntryData, int leftRedirects)
      throws IOException
  {
    consoleLog.debug("Opening connection to " + url);

    if (proxySettings != null) {
      consoleLog.debug("Using proxy server " + proxySettings.proxyHost + ":" + proxySettings.proxyPort);

      if (proxySettings.needsAuthentication()) {
        consoleLog.debug("Logging in to proxy server with username " + proxySettings.proxyUser);
      }
    }

    // Set after the one-time switch to the http proxy scheme, so a repeated SSL peer error neither
    // switches again nor adds another try.
    Boolean proxyFallbackApplied = false;

    HttpPost post;
    try {
      post = new HttpPost(url.toURI());
    } catch (URISyntaxException e) {
      throw new RemotingException(RemotingException.ErrorCode.INVALID_URL, e);
    }
    for (Map.Entry<String, String> header : reqHeaders.entrySet()) {
      post.setHeader(header.getKey(), header.getValue());
    }

    if (requestEntryData != null) {
      post.setEntity(new ByteArrayEntity(requestEntryData));
    }

    // Request Basic authentication for REBEL remoting server
    if (this.username != null && this.username.trim().length() > 0) {
      consoleLog.debug("Using username and password: " + this.username);

      // Sent on every request, including requests to a redirect target; the redirect check below
      // limits where that can go.
      post.setHeader("Authorization", "Basic " + IoUtil.encodeBase64(this.username + ":" + this.password));
    }

    // The client is shared by every helper with equal proxy settings, so the proxy change made to
    // it below affects them all.
    HttpClient client = getClient(proxySettings);

    // execute
    HttpResponse response = null;
    // Four attempts in total, and the proxy fallback can add one more. Example: two
    // ClientProtocolExceptions followed by a response succeed on the third try, leaving
    // failedRequests at 2.
    int leftTries = 3 + 1;
    IOException lastException = null;
    boolean success = false;
    int failedRequests = 0; // count of requests that threw instead of returning a response

    while (leftTries > 0 && !success) {
      leftTries--;

      try {
        // Counted before execute and undone on success, so only attempts that threw stay counted.
        failedRequests++;
        response = client.execute(post);
        failedRequests--;
        success = true;
        lastException = null;
      } catch (SSLPeerUnverifiedException e) {
        // HTTPS proxy failed to verify, fall back to HTTP proxy once
        if (client instanceof DefaultHttpClient && proxySettings != null) {
          lastException = e;
          if (!proxyFallbackApplied) {
            leftTries++;
            // The attempt that triggered the fallback is neither counted as a failure nor taken
            // from the tries.
            failedRequests--;

            consoleLog.debug("Got SSLPeerUnverifiedException while using HTTPS proxy. Falling back to HTTP proxy");

            setProxy((DefaultHttpClient) client, proxySettings.proxyHost, proxySettings.proxyPort, "http", proxySettings.proxyUser, proxySettings.proxyPassword == null ? null :new String(proxySettings.proxyPassword));

            proxyFallbackApplied = true;
          }

          // lastException stays set, so if every remaining try is an SSL peer error, the loop ends
          // and that exception is thrown below.
          continue;
        }

        // Without a proxy, an SSL peer error is retried at once, without the half-second pause.
        lastException = e;
      } catch (ClientProtocolException e) {
        lastException = e;

        // No pause after the last attempt, since the loop is about to end.
        if (leftTries != 0) {
          try {
            Thread.sleep(500); // waiting for a half of a second only
          } catch (InterruptedException ie) {
            // An interrupt ends retrying; lastException is still set, so it is thrown below.
            break;
          }
        }
      }
    }

    // Other IOExceptions are not caught above and leave the method directly; this line rethrows
    // the last caught one when no attempt succeeded.
    if (lastException != null) {
      throw lastException;
    }

    if (failedRequests > 0) {
      consoleLog.debug("Detected unstable connection to the server, count of failed requests is " + failedRequests);
    }

    if (response != null) {
      consoleLog.debug("Response headers: " + Arrays.toString(response.getAllHeaders()));
      // Validate response
      if (response.getStatusLine() != null) {

        int responseCode = response.getStatusLine().getStatusCode();

        if (responseCode != HttpURLConnection.HTTP_OK) {
          consoleLog.debug("Response code: " + responseCode);
        }

        if (responseCode == HttpURLConnection.HTTP_NOT_FOUND && this.proxySettings != null) {
          // 404 through a proxy is returned as is
        } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
          // 401
          // HTTP authentication failure
          throw new RemotingException(RemotingException.ErrorCode.ERR_HTTPAUTH_REQUIRED);
        } else if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH) {
          // 407
          // Proxy failure
          throw new RemotingException(RemotingException.ErrorCode.ERR_PROXY_AUTH_REQUIRED);
        } else if (responseCode >= 300 && responseCode < 400) {
          // Example: the first call has 3; after three followed redirects the nested call has 0,
          // so a fourth 3xx is logged and returned.
          if (leftRedirects > 0) {
            // redirect required
            final Header locationHeader = response.getFirstHeader("Location");
            String location = locationHeader == null ? null : locationHeader.getValue();

            if (location != null) {
              try {
                URL target = new URL(location);
                // With Basic authentication set, a redirect to another host, or from https to a
                // non-https URL, is not followed and the 3xx response is returned, so the
                // Authorization header is not resent there.
                if (username != null && username.trim().length() > 0 && (!target.getHost().equalsIgnoreCase(url.getHost())
                    || "https".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(target.getProtocol()))) {
                  consoleLog.info("Not following redirect to " + location + " - different host or insecure scheme while HTTP basic authentication is used");
                  return response;
                }
                // Updating the field before recursing makes the nested call post to the target
                // with the same headers and body.
                url = target;

                return makePostRequest(reqHeaders, requestEntryData, leftRedirects - 1);
              } catch (MalformedURLException e) {
                // A Location that is not an absolute URL ends up here, and the 3xx response is
                // returned.
                consoleLog.info("Not following redirect to " + location + " - " + e.toString());
              }
            } // else -- return response as is
          } else {
            consoleLog.info("Not following redirect, limit exceeded.");
          }
        }
      }
    }

    return response;
  }
}
