/*
 * Wraps a request handler for the embedded HTTP server. Once the IDE project is disposed, only the
 * two metrics paths still reach the wrapped handler, and every other request gets a 500 'IDE
 * Project closed' reply.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;
import com.zt.jrebel.android.http.NanoHTTPD;

public class ProjectAwareHandler extends LoggingHandler {

  private final Project project;

  ProjectAwareHandler(Project project, RequestHandler handler) {
    super(handler);
    this.project = project;
  }

  @Override
  public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) {
    try {
      final String path = session.getUri();

      // Metrics requests are served even when the project has been closed
      if (isMetricsPath(path)) {
        return super.handle(session);
      }

      if (!project.isDisposed()) {
        return super.handle(session);
      }
      else {
        return projectClosedResponse();
      }
    }
    catch (RuntimeException e) {
      // Report an error but let the original caller deal with it
      ErrorReporter.handleUncaught(project, e);
      throw e;
    }
  }

  @Override
  protected boolean shouldTrace(String path) {
    return isMetricsPath(path);
  }

  private boolean isMetricsPath(String path) {
    return "/metricsEvent".equals(path) || "/metricsReidentify".equals(path);
  }

  private NanoHTTPD.Response projectClosedResponse() {
    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR,
      "text/plain", "IDE Project closed");
  }

}
