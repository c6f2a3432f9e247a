/*
 * Decorates a RequestHandler so that each request is logged on the way in and on the way out, with
 * its duration. Exceptions and errors from the handler become a 500 plain-text response carrying
 * the stack trace, and a null result becomes a 404.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.http.NanoHTTPD;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a RequestHandler to implement logging of the request performed
 * and return a 404 response when the actual handler returns null to indicate unknown request.
 */
public class LoggingHandler implements RequestHandler {

  private static final Logger LOG = LoggerFactory.getLogger(LoggingHandler.class);

  private final RequestHandler handler;

  public LoggingHandler(RequestHandler handler) {
    this.handler = handler;
  }

  @Override
  public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) {
    long now = System.currentTimeMillis();
    NanoHTTPD.Method method = session.getMethod();
    String uri = session.getUri();
    // Subclasses can override shouldTrace to log chosen URIs at trace level instead of debug; the
    // version here returns false for every URI.
    boolean trace = shouldTrace(uri);

    if (trace) {
      LOG.trace("---> HTTP {} {}", method, uri);
    } else {
      LOG.debug("---> HTTP {} {}", method, uri);
    }

    NanoHTTPD.Response response;
    try {
      response = handler.handle(session);
    } catch (Throwable e) {
      LOG.error("Failed to serve request at {}", uri, e);
      response = internalErrorResponse(e);
    }

    if (response == null) {
      LOG.debug("Handler returned null for {}", uri);
      response = notFoundResponse();
    }

    // Measured in wall-clock milliseconds, so it covers the handler plus the building of any
    // fallback response.
    long duration = System.currentTimeMillis() - now;
    if (trace) {
      LOG.trace("<--- HTTP {} {} ({}ms)", response.getStatus().getDescription(), uri, duration);
    } else {
      LOG.debug("<--- HTTP {} {} ({}ms)", response.getStatus().getDescription(), uri, duration);
    }

    return response;
  }

  protected boolean shouldTrace(String uri) {
    return false;
  }

  protected NanoHTTPD.Response internalErrorResponse(Throwable e) {
    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", stackTraceOf(e));
  }

  protected NanoHTTPD.Response notFoundResponse() {
    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "Not Found");
  }

  protected static String stackTraceOf(Throwable e) {
    StringWriter sw = new StringWriter();
    // Prints the full stack trace, including causes, into an in-memory writer and returns it as
    // text for the response body.
    e.printStackTrace(new PrintWriter(sw, true));
    return sw.getBuffer().toString();
  }
}
