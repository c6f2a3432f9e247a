/*
 * Sends HTTP POST requests to one server URL through an Apache HttpClient built with the proxy
 * settings the JRebel client reports for that URL and a 10-second timeout. makePostRequest applies
 * headers, an optional byte body and Basic credentials. It retries protocol failures, turns 401
 * and 407 into RemotingException and follows up to three redirects by recursion. Following a
 * redirect rewrites the url field and may clear the credentials, so later calls on the same
 * instance go to the new address. close() releases the client.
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
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * A wrapper class for apache http client to deliver defined proxy settings.
 *
 */
public class HttpClientHelper {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(HttpClientHelper.class);

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(HttpClientHelper.class);

  private final ProxySettings proxySettings;

  /**
   * Current target URL. It is replaced when a redirect is followed, while proxySettings keeps the
   * value chosen for the constructor's URL.
   */
  private URL url;

  /**
   * Cleared together with password when a redirect leads to a different server, so Basic
   * credentials do not go there.
   */
  private String username;

  private String password;

  private CloseableHttpClient client;

  public HttpClientHelper(URL url, String username, String password) {
    this.url = url;
    this.username = username;
    this.password = password;
    this.proxySettings = JRebelClientAdapter.getInstance().getClientSettings().getProxyFor(url);
    // The builder takes the timeout in milliseconds; TimeUnit turns 10 seconds into 10000.
    this.client = new HttpClientBuilder()
        .withProxySettings(proxySettings)
        .withTimeout(TimeUnit.SECONDS.toMillis(10))
        .build();
    log.debug("Creating HTTP Client for {} with proxy settings: {}", url, proxySettings);
  }

  public HttpResponse makePostRequest(Map<String, String> headers, byte[] body) throws IOException {
    // Allows three redirects. The private overload lowers the count on each hop and stops
    // following redirects at zero.
    return makePostRequest(headers, body, 3);
  }

  public void close() {
    log.debug("Closing HTTP Client for {}", url);
    try {
      client.close();
    } catch (Exception e) {
      log.error("Error closing Http client for " + url, e);
    }
  }

  @NotNull
  private HttpResponse makePostRequest(Map<String, String> headers, byte[] body, int redirectsLeft) throws IOException {
    consoleLog.debug("Opening connection to " + url);

    if (proxySettings != null) {
      consoleLog.debug("Using proxy server " + proxySettings.proxyHost + ":" + proxySettings.proxyPort);
      if (proxySettings.needsAuthentication()) {
        consoleLog.debug("Logging in to proxy server with username " + proxySettings.proxyUser);
      }
    }

    HttpPost post;
    try {
        post = new HttpPost(url.toURI());
    }
    catch(URISyntaxException e) {
        throw new RemotingException(RemotingException.ErrorCode.INVALID_URL, e);
    }

    // setHeader replaces any earlier value for the same name, so a caller's Authorization header
    // is overwritten below when a username is set.
    for (Map.Entry<String, String> entry : headers.entrySet()) {
        post.setHeader(entry.getKey(), entry.getValue());
    }

    if (body != null) {
      post.setEntity(new ByteArrayEntity(body)); 
    }

    // A blank or whitespace-only username sends no Authorization header.
    if (username != null && username.trim().length() > 0) {
      consoleLog.debug("Using username and password: " + username);
      post.setHeader("Authorization", "Basic " + IoUtil.encodeBase64(username + ":" + password));
    }

    HttpResponse resp = null;

    // Four attempts in all, one first try plus three retries, 500 ms apart. Only
    // ClientProtocolException is retried; any other IOException from execute propagates at once.
    int retries = 3 + 1;
    ClientProtocolException lastException = null;
    boolean success = false;
    // Raised before each attempt and lowered again on success, so it ends as the number of failed
    // attempts. For example, fail, fail, succeed leaves 2.
    int failureCounter = 0;
    while (retries > 0 && !success) {
      retries--;
      try {
        failureCounter++;
        resp = client.execute(post);
        failureCounter--;
        success = true;
        lastException = null;
      } catch (ClientProtocolException e) {
        lastException = e;
        if (retries == 0) {
          lastException = e;
        } else {
          // wait 500ms before retrying
          try {
            Thread.sleep(500);
          } catch (InterruptedException ex) {
            // stop retrying when interrupted
            break;
          }
        }
      }
    }
    // Set only when the last attempt failed or a sleep was interrupted after a failure, so resp is
    // non-null past this point.
    if (lastException != null) {
      throw lastException;
    }

    if (failureCounter > 0) {
      consoleLog.debug("Detected unstable connection to the server, count of failed requests is " + failureCounter);
    }

    consoleLog.debug("Response headers: " + Arrays.toString(resp.getAllHeaders()));

    if (resp.getStatusLine() != null) {
      int responseCode = resp.getStatusLine().getStatusCode();
      if (responseCode != HttpURLConnection.HTTP_OK) {
        consoleLog.debug("Response code: " + responseCode);
      }

      if (responseCode == HttpURLConnection.HTTP_NOT_FOUND && proxySettings != null) {
        consoleLog.debug("Response code: {} - please double-check the proxy settings in IDE", responseCode);
      }

      // 401 and 407 become exceptions. Other non-200 codes are only logged, and the response is
      // returned to the caller.
      if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
        throw new RemotingException(RemotingException.ErrorCode.ERR_HTTPAUTH_REQUIRED);
      }

      if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH) {
        throw new RemotingException(RemotingException.ErrorCode.ERR_PROXY_AUTH_REQUIRED);
      }

      // Any 3xx with a Location header counts as a redirect. The 3xx response itself is returned
      // if the header is missing, the limit is used up or the URL is malformed.
      if (responseCode >= 300 && responseCode < 400) {
        if (redirectsLeft > 0) {

          // possibly a redirect, handle it
          String newPath = resp.getFirstHeader("Location") == null ? null : resp.getFirstHeader("Location").getValue();
          if (newPath != null) {
            try {
              URL newUrl = new URL(newPath);
              if (!isSameServer(url, newUrl)) {
                consoleLog.debug("Redirected to another server, not sending credentials to " + newUrl);
                username = null;
                password = null;
              }
              // Overwritten before recursing, so the next request and later calls target the new
              // URL with the same headers and body.
              url = newUrl;
              return makePostRequest(headers, body, redirectsLeft - 1);
            } catch (MalformedURLException e) {
              consoleLog.info("Not following redirect to " + newPath + " - " + e.toString());
            }
          }
        } else {
          consoleLog.info("Not following redirect, limit exceeded.");
        }
      }
    }
    return resp;
  }

  private static boolean isSameServer(URL from, URL to) {
    if (from.getHost() == null || !from.getHost().equalsIgnoreCase(to.getHost())) {
      return false;
    }
    String fromProtocol = from.getProtocol();
    String toProtocol = to.getProtocol();
    if (fromProtocol.equalsIgnoreCase(toProtocol)) {
      int fromPort = from.getPort() == -1 ? from.getDefaultPort() : from.getPort();
      int toPort = to.getPort() == -1 ? to.getDefaultPort() : to.getPort();
      return fromPort == toPort;
    }
    return "http".equalsIgnoreCase(fromProtocol) && "https".equalsIgnoreCase(toProtocol);
  }

}
