/*
 * Sends POST requests to a remote server with Apache HttpClient 5, adding optional HTTP Basic
 * credentials, following up to three redirects and retrying protocol failures. The public
 * makePostRequest starts the private one, which builds the request from a header map and an
 * optional body. getResponse runs that request with retries, and the status is then checked to
 * throw on 401 or 407 or to follow a Location header. A followed redirect changes the stored url
 * and may clear the credentials, so each later request from the same instance goes to the new
 * place. toByteArray is a static helper that buffers a response body in memory.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;

import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ConnectionClosedException;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.util.ByteArrayBuffer;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class HttpClientHelper {

  private final static ConsoleLog consoleLog = ConsoleLog.getInstance(HttpClientHelper.class);
  private final static Log log = JRebelClientAdapter.getInstance().getLogger(HttpClientHelper.class);

  /**
   * A followed redirect replaces this value, and the next request is built from the new one.
   */
  private URI url;
  /**
   * Set to null together with password when a redirect leaves the original host or moves away from
   * https. No Authorization header is sent while it is null or blank.
   */
  private String username;
  private String password;

  private CloseableHttpClient client;

  public HttpClientHelper(URI url, String username, String password) {
    this.url = url;
    this.username = username;
    this.password = password;
    this.client = (CloseableHttpClient) new HttpClientBuilder().build();
    log.debug("Creating HTTP Client for {} with proxy settings: {}", url);
  }

  public HttpClientHelper(RemoteServerConfiguration conf) {
    this.url = conf.getUrl();
    // Credentials are kept only when Basic authentication is switched on in the configuration.
    // Otherwise both stay null.
    this.username = conf.isUseHttpBasicAuthentication() ? conf.getHttpBasicAuthenticationUser() : null;
    this.password = conf.isUseHttpBasicAuthentication() ? conf.getHttpBasicAuthenticationPassword() : null;
    // A timeout of 0 means the builder's default settings are used instead of the timeout-specific
    // builder.
    this.client = (CloseableHttpClient) (conf.getTimeout() != 0 ? new HttpClientBuilder(conf.getTimeout()).build() : new HttpClientBuilder().build());
    log.debug("Creating HTTP Client for {} with proxy settings: {}", url);
  }

  public ClassicHttpResponse makePostRequest(Map<String, String> headers, byte[] bytesToUpload) throws IOException {
    // Starts with a redirect budget of 3, so at most three Location hops are followed per call.
    return makePostRequest(headers, bytesToUpload, 3);
  }

  public void close() {
    log.debug("Closing HTTP Client for {}", url);
    // Close failures are logged and swallowed, so callers never see an exception from closing.
    try {
      client.close();
    } catch (Exception e) {
      log.error("Error closing Http client for " + url, e);
    }
  }

  @NotNull
  private ClassicHttpResponse makePostRequest(Map<String, String> headers,
                                              byte[] bytesToUpload,
                                              int redirectsLeftCount) throws IOException {
    consoleLog.debug("Opening connection to " + url);
    final HttpPost request = createHttpRequest(headers, bytesToUpload);
    ClassicHttpResponse response = getResponse(request);

    Header[] responseHeaders = response.getHeaders();
    consoleLog.debug("Response headers: " + Arrays.toString(responseHeaders));
    // A response without a reason phrase is returned as is, skipping the status checks and the
    // redirect handling below.
    if (response.getReasonPhrase() == null) {
      return response;
    }
    int responseCode = response.getCode();
    if (responseCode != HttpURLConnection.HTTP_OK) {
      consoleLog.debug("Response code: " + responseCode);
    }
    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
      throw new RemotingException(RemotingException.ErrorCode.ERR_HTTPAUTH_REQUIRED);
    } else if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH) {
      throw new RemotingException(RemotingException.ErrorCode.ERR_PROXY_AUTH_REQUIRED);
    } else if (responseCode >= 300 && responseCode < 400) {
      // Example: with redirectsLeftCount 3 and a 302 that carries Location, the request is rebuilt
      // for the new URI and sent with 2 left. After three hops, a further 3xx is returned to the
      // caller unchanged.
      if (redirectsLeftCount > 0) {
        String newURL = response.getFirstHeader("Location") == null ? null : response.getFirstHeader("Location").getValue();
        if (newURL != null) {
          try {
            URI newUri = URI.create(newURL);
            // Credentials are dropped if the target has no host, has a different host (compared
            // ignoring case), or moves from https to another scheme. Redirects on the same host
            // keep them.
            if (newUri.getHost() == null || !newUri.getHost().equalsIgnoreCase(url.getHost())
                || ("https".equalsIgnoreCase(url.getScheme()) && !"https".equalsIgnoreCase(newUri.getScheme()))) {
              this.username = null;
              this.password = null;
            }
            this.url = newUri;
            // The same headers and body are sent again, and createHttpRequest reads the updated
            // url and credentials.
            return makePostRequest(headers, bytesToUpload, redirectsLeftCount - 1);
          } catch (IllegalArgumentException e) {
            // A Location that URI.create rejects is logged, and the 3xx response itself is
            // returned.
            consoleLog.info("Not following redirect to " + newURL + " - " + e.toString());
          }
        }
      } else {
        consoleLog.info("Not following redirect, limit exceeded.");
      }
    }
    return response;
  }

  // Retries the request a few times when a protocol error occurs.
  private ClassicHttpResponse getResponse(HttpPost request) throws IOException {
    // Tries up to three times with a 500 ms sleep between attempts. Only a ClientProtocolException
    // triggers a retry; any other IOException propagates at once.
    final int attempts = 3;
    int attempt = 0;
    ClientProtocolException e = null;
    try {
      for (; attempt < attempts; attempt++) {
        try {
          return client.execute(request);
        } catch (ClientProtocolException ex) {
          e = ex;
          // There is no sleep after the last failure; the loop exits and the stored exception is
          // thrown.
          if (attempt == attempts - 1) {
            break;
          }
          try {
            Thread.sleep(500L);
          } catch (InterruptedException ex2) {
            // An interruption restores the interrupt flag and stops retrying, and the last
            // protocol error is thrown.
            Thread.currentThread().interrupt();
            break;
          }
        }
      }
      assert e != null;
      throw e;
    } finally {
      // attempt ends at the index of the last attempt made. For example, two failures followed by
      // a success leave it at 2 and log 2, while a success on the first try logs nothing.
      int errorsCount = attempt;
      if (errorsCount > 0) {
        consoleLog.debug("Detected unstable connection to the server, count of failed requests is {}", errorsCount);
      }
    }
  }

  @NotNull
  private HttpPost createHttpRequest(Map<String, String> headers, byte[] bytesToUpload) {
    // Header values are set, not added, so each key appears once on the request.
    HttpPost request = new HttpPost(url);
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      request.setHeader(entry.getKey(), entry.getValue());
    }
    if (bytesToUpload != null) {
      ByteArrayEntity byteArrayEntity = new ByteArrayEntity(bytesToUpload, ContentType.DEFAULT_BINARY);
      request.setEntity(byteArrayEntity);
    } else {
      // A null body still sends an empty entity, so every POST carries a body.
      request.setEntity(new StringEntity(""));
    }
    if ((username != null) && (username.trim().length() > 0)) {
      consoleLog.debug("Using username and password: " + username);
      String usernameAndPassword = username + ":" + password;
      // This is set after the caller's headers, so it replaces any Authorization entry in the map.
      // The encoded value is the username, a colon and the password.
      request.setHeader("Authorization", "Basic " + IoUtil.encodeBase64(usernameAndPassword));
    }
    return request;
  }

  /**
   * Reads the whole entity body into memory. A null content stream gives an empty array.
   */
  public static byte[] toByteArray(final HttpEntity entity) throws IOException {
    final InputStream inputStream = entity.getContent();
    if (inputStream == null) {
      return new byte[0];
    }
    ByteArrayBuffer buffer = null;
    try {
      // Lengths above Integer.MAX_VALUE cannot fit in a Java array, so they are rejected before
      // any allocation.
      if (entity.getContentLength() > Integer.MAX_VALUE) {
        throw new IOException("HTTP entity too large to be buffered in memory");
      }
      final int capacity = (int) entity.getContentLength();
      final byte[] tmp = new byte[4096];
      // An unknown length is reported as a negative number, so the buffer then starts at 4096
      // bytes and grows. A known length, such as 10000, is preallocated exactly.
      buffer = new ByteArrayBuffer((capacity < 0) ? tmp.length : capacity);
      int length;
      while ((length = inputStream.read(tmp)) != -1) {
        buffer.append(tmp, 0, length);
      }
    } catch (ConnectionClosedException e) {
      // If the connection closes in the middle of the body, the bytes read so far are returned
      // instead of an error.
      consoleLog.info("Something closed the connection: " + e.getMessage());
    } finally {
      inputStream.close();
    }
    return (buffer != null) ? buffer.toByteArray() : new byte[0];
  }
}
