/*
 * Sends POST requests with byte bodies to a remote server through a bundled Apache HttpClient. It
 * adds HTTP Basic authentication when a username is set, retries requests that fail with a
 * protocol error, and follows a limited number of redirects. The url field is overwritten when a
 * redirect is followed, so later requests from the same instance go to the redirect target. Call
 * close() to release the underlying client once the helper is no longer needed.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.client.ClientProtocolException;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpPost;
import org.zeroturnaround.bundled.org.apache.http.entity.ByteArrayEntity;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class HttpClientHelper {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(HttpClientHelper.class);
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(HttpClientHelper.class);

  private URI url;
  private String username;
  private String password;
  private CloseableHttpClient client;

  public HttpClientHelper(URI url, String username, String password) {
    this.url = url;
    this.username = username;
    this.password = password;

    client = new HttpClientBuilder().build();
    log.debug("Creating HTTP Client for {} with proxy settings: {}", url);
  }

  public HttpClientHelper(RemoteServerConfiguration configuration) {
    this.url = configuration.getUrl();
    // Credentials are only taken when Basic authentication is enabled; otherwise username stays
    // null and no Authorization header is sent.
    this.username = configuration.isUseHttpBasicAuthentication() ? configuration.getHttpBasicAuthenticationUser() : null;
    this.password = configuration.isUseHttpBasicAuthentication() ? configuration.getHttpBasicAuthenticationPassword() : null;

    HttpClientBuilder b = new HttpClientBuilder();
    // A timeout of 0 leaves the builder's default timeout in place.
    if (configuration.getTimeout() != 0) {
      b.withTimeout(configuration.getTimeout());
    }

    client = b.build();
    log.debug("Creating HTTP Client for {} with proxy settings: {}", url);
  }

  public HttpResponse makePostRequest(Map<String, String> headers, byte[] data) throws IOException {
    // Allows up to three redirects per call.
    return makePostRequest(headers, data, 3);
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
  private HttpResponse makePostRequest(Map<String, String> headers, byte[] data, int redirectCounter) throws IOException {
    consoleLog.debug("Opening connection to " + url);
    HttpResponse response = getResponse(createHttpRequest(headers, data));
    consoleLog.debug("Response headers: " + Arrays.toString(response.getAllHeaders()));

    if (response.getStatusLine() != null) {
      int responseCode = response.getStatusLine().getStatusCode();

      if (responseCode != HttpURLConnection.HTTP_OK) {
        consoleLog.debug("Response code: " + responseCode);
      }

      if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
        throw new RemotingException(RemotingException.ErrorCode.ERR_HTTPAUTH_REQUIRED);
      }

      if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH) {
        throw new RemotingException(RemotingException.ErrorCode.ERR_PROXY_AUTH_REQUIRED);
      }

      // Covers the 300–399 range.
      if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
        if (redirectCounter > 0) {
          // A 3xx response with no Location header is returned to the caller as it is.
          String redirectedUrl = response.getFirstHeader("Location") == null ? null : response.getFirstHeader("Location").getValue();
          if (redirectedUrl != null) {
            try {
              URI target = URI.create(redirectedUrl);
              // While Basic credentials are in use, a redirect to another host, or from https to a
              // non-https scheme, is refused so the Authorization header is not sent there. A
              // relative Location has no host and passes this check.
              if (username != null && username.trim().length() > 0 && target.getHost() != null && (!target.getHost().equalsIgnoreCase(url.getHost())
                  || "https".equalsIgnoreCase(url.getScheme()) && !"https".equalsIgnoreCase(target.getScheme()))) {
                consoleLog.info("Not following redirect to " + redirectedUrl + " - different host or insecure scheme while HTTP basic authentication is used");
                return response;
              }
              // This change persists for later calls on this instance.
              url = target;
              // The counter goes 3, 2, 1, 0, so at most three redirects are followed; a fourth 3xx
              // response is logged as over the limit and returned.
              return makePostRequest(headers, data, redirectCounter - 1);
            } catch (IllegalArgumentException e) {
              consoleLog.info("Not following redirect to " + redirectedUrl + " - " + e.toString());
            }
          }
        } else {
          consoleLog.info("Not following redirect, limit exceeded.");
        }
      }
    }

    return response;
  }

  /**
   * Only ClientProtocolException is retried, up to three attempts with 500 ms between them,
   * reusing the same request object. Any other IOException propagates at once.
   */
  private HttpResponse getResponse(HttpPost request) throws IOException {
    int attempt = 0;
    final int maxAttempts = 3;
    ClientProtocolException exception = null;
    try {
      while (attempt < maxAttempts) {
        attempt++;
        try {
          return client.execute(request);
        } catch (ClientProtocolException e) {
          exception = e;
          if (attempt == maxAttempts) {
            break;
          }
          try {
            Thread.sleep(500);
          } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            break;
          }
        }
      }
      assert exception != null;
      throw exception;
    } finally {
      // attempt - 1 is the number of earlier attempts. For example, success on the third try gives
      // 2, and three failures also report 2.
      int failedRequests = attempt - 1;
      if (failedRequests > 0) {
        consoleLog.debug("Detected unstable connection to the server, count of failed requests is {}", failedRequests);
      }
    }
  }

  @NotNull
  private HttpPost createHttpRequest(Map<String, String> headers, byte[] data) {
    HttpPost request = new HttpPost(url);

    // setHeader replaces any earlier header with the same name.
    for (Map.Entry<String, String> e : headers.entrySet()) {
      request.setHeader(e.getKey(), e.getValue());
    }

    if (data != null) {
      request.setEntity(new ByteArrayEntity(data));
    }

    // Set after the caller's headers, so it overrides any Authorization header they passed. A
    // blank username sends no credentials.
    if (username != null && username.trim().length() > 0) {
      consoleLog.debug("Using username and password: " + username);
      request.setHeader("Authorization", "Basic " + IoUtil.encodeBase64(username + ":" + password));
    }

    return request;
  }
}
