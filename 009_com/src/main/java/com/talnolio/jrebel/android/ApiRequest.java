/*
 * Wraps one Apache HttpClient request together with the client that will run it, so callers can
 * set a timeout and then execute it through a response handler. execute logs the call, maps two
 * connection-state failures to ConnectException and rethrows every error without declaring it. The
 * nested handlers treat any status of 300 or above as an error, throwing NotFound for 404 and
 * HttpResponseException otherwise; one returns the body as text, the other streams it to a file.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.connection.NotFound;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiRequest {

  private static final Logger LOG = LoggerFactory.getLogger(ApiRequest.class);

  private final CloseableHttpClient httpClient;
  public final HttpRequestBase request;
  /**
   * Only picks the log level in execute: trace when set, debug otherwise.
   */
  boolean verbose = false;

  public ApiRequest(CloseableHttpClient httpClient, HttpRequestBase request) {
    this.httpClient = httpClient;
    this.request = request;
  }

  public ApiRequest setTimeout(int timeout) {
    // Replaces any earlier RequestConfig on the request with one that sets only the socket
    // timeout, in milliseconds as HttpClient measures it; returns this for chaining.
    request.setConfig(RequestConfig.custom().setSocketTimeout(timeout).build());
    return this;
  }

  public final String readString() {
    // Runs the request and returns the body as text, or null when the response has no entity;
    // error statuses surface as the exceptions StringResponseHandler throws.
    return execute(new StringResponseHandler(request.getURI()));
  }

  public final <T> T execute(ResponseHandler<T> rh) {
    try {
      if (verbose) {
        LOG.trace("Executing {} {}", request.getMethod(), request.getURI());
      } else {
        LOG.debug("Executing {} {}", request.getMethod(), request.getURI());
      }
      try {
        return httpClient.execute(request, rh);
      } catch (IllegalStateException e) {
        String message = e.getMessage();
        // The pool-shut-down message is reported as a disconnect from the device, while the
        // closed-connection one keeps its text; any other IllegalStateException passes through
        // unchanged.
        if (message.equals("Connection pool shut down")) {
          throw new ConnectException("Just disconnected from the device.");
        } else if (message.equals("Connection is not open")) {
          throw new ConnectException(message);
        }
        throw e;
      }
    } catch (Throwable t) {
      // Checked exceptions, such as the ConnectException above, leave this method in their
      // original type even though it declares none.
      throw ApiRequest.<RuntimeException>sneakyThrow(t);
    }
  }

  // Rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable t) throws E {
    // The cast is unchecked under erasure, so the original throwable is thrown as is; the return
    // type only lets callers write throw.
    throw (E) t;
  }

  static final class StringResponseHandler implements ResponseHandler<String> {

    private final URI uri;

    public StringResponseHandler(URI uri) {
      this.uri = uri;
    }

    @Override
    public final String handleResponse(HttpResponse r) throws IOException {
      StatusLine statusLine = r.getStatusLine();
      HttpEntity entity = r.getEntity();
      // The body is read before the status check so an error message can include it, e.g. a 500
      // with body oops gives Internal Server Error: oops.
      String responseText = entity == null ? null : EntityUtils.toString(entity);
      if (statusLine.getStatusCode() >= 300) {
        if (statusLine.getStatusCode() == 404) {
          throw new NotFound(uri.toString());
        }
        throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase() + ": " + responseText);
      }
      return responseText;
    }

  }

  public static final class FileDownloadHandler implements ResponseHandler<Void> {

    private final URI uri;
    private final Path path;

    public FileDownloadHandler(URI uri, Path path) {
      this.uri = uri;
      this.path = path;
    }

    @Override
    public final Void handleResponse(HttpResponse r) throws IOException {
      StatusLine statusLine = r.getStatusLine();
      HttpEntity entity = r.getEntity();

      if (statusLine.getStatusCode() >= 300) {
        // The body is read as text only for error statuses, to put in the exception message.
        String responseText = entity == null ? null : EntityUtils.toString(entity);
        if (statusLine.getStatusCode() == 404) {
          throw new NotFound(uri.toString());
        }
        throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase() + ": " + responseText);
      }
      // A successful body is streamed straight to the path, overwriting any existing file.
      Files.copy(entity.getContent(), path, StandardCopyOption.REPLACE_EXISTING);
      return null;
    }

  }

}
