/*
 * Streams the agent's log over a long-lived HTTP GET and re-logs each line at error level through
 * AgentErrorLogger. call() starts the request, and the same object handles the response, so both
 * run on the calling thread. The shared state's lastLine is sent as the "last-line" parameter and
 * updated after every line. A later receiver built with the same state therefore passes the most
 * recent line it saw.
 */
package com.zt.jrebel.android.service.logger.agent;

import com.talnolio.jrebel.android.AgentClient;
import com.talnolio.jrebel.android.ProcessOutput2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the agent log line by line and logs every line.
 */
public class AgentLogReceiver implements Callable, ResponseHandler {
  private static final Logger log = LoggerFactory.getLogger(AgentLogReceiver.class);
  private final AgentClient client;
  /**
   * Shared with whoever created this receiver; lastLine is read when a request starts and written
   * as each line arrives.
   */
  private final ProcessOutput2 state;

  public AgentLogReceiver(AgentClient client, ProcessOutput2 state) {
    this.client = client;
    this.state = state;
  }

  private Void receiveLog() {
    try {
      client.getApiClient().get("getLog", "last-line", state.lastLine)
        .setTimeout(0) // this is long running open connection, never times out
        .execute(this);
    }
    catch (Exception e) {
      final Exception error = e;
      // Closed sockets, a server that drops the connection, or an interrupted thread count as
      // deliberate cancellation and are logged at debug. Other failures, such as the
      // HttpResponseException thrown for status 300 or above, are logged as errors.
      if (error instanceof SocketException || error instanceof NoHttpResponseException || Thread.currentThread().isInterrupted()) {
        log.debug("Cancelled receiving agent log.");
      }
      else {
        log.error("Failed to receive agent log:", error);
      }
    }
    return null;
  }

  private static String readLogLine(BufferedReader reader) {
    try {
      return reader.readLine();
    }
    catch (IOException e) {
      log.debug("Could not transfer agent log line: {}", e.toString());
      // Returning null makes a read failure end the loop in handleResponse exactly like end of
      // stream.
      return null;
    }
  }

  @Override
  public Object call() {
    return receiveLog();
  }

  @Override
  public Object handleResponse(HttpResponse httpResponse) throws IOException {
    final HttpEntity entity = httpResponse.getEntity();
    final StatusLine statusLine = httpResponse.getStatusLine();
    // Checked before the general 300+ test so that a 404 ends quietly with no exception, after the
    // body is drained.
    if (statusLine.getStatusCode() == 404) {
      EntityUtils.consume(entity);
      return null;
    }

    if (statusLine.getStatusCode() >= 300) {
      final String content = entity == null ? null : EntityUtils.toString(entity);
      throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase() + ": " + content);
    }

    // InputStreamReader without a charset decodes with the platform default charset.
    final BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));

    log.debug("Started to receive agent log.");
    String line;
    while ((line = readLogLine(reader)) != null) {
      AgentErrorLogger.logError(line);
      state.lastLine = line;
    }

    log.debug("Finished.");
    return null;
  }
}
