/*
 * Runs an embedded HTTP server for a project and routes its requests to two sets of API routes
 * that share one Gson converter. initComponent builds the router and starts the server, and
 * disposeComponent stops it. Both methods and getServer are synchronized, so the server field is
 * read and written under the same lock. Routes for the service event handler run through this
 * class's execute method, which queues each call onto the IDE application thread and returns null
 * at once. Routes for the metrics event handler use a separate
 * CallableExecutor.DirectCallableExecutor.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.zt.jrebel.android.http.NanoHTTPD;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.converter.GsonConverter;

public class HttpServerComponent extends BaseComponent implements CallableExecutor {
  private static final Logger logger = LoggerFactory.getLogger(HttpServerComponent.class);

  private final Project project;
  private NanoHTTPD server;

  public HttpServerComponent(Project project) {
    this.project = project;
  }

  @NotNull
  @Override
  public String getComponentName() {
    return "JRebelAndroidHttpComponent";
  }

  @Override
  public synchronized void initComponent() {
    GsonConverter gsonConverter = new GsonConverter(GsonProvider2.GSON);
    RouterBuilder routerBuilder = new RouterBuilder();
    // Passing this component as the executor makes the service handlers run later through
    // invokeLater, not on the server's request thread.
    routerBuilder.addHandlers(ApiRouter.createRoutes(
      gsonConverter,
      this,
      new ServiceEventHandler(project)));
    // The metrics routes get their own executor, so they do not go through this component's
    // invokeLater queue.
    routerBuilder.addHandlers(ApiRouter.createRoutes(
      gsonConverter,
      new CallableExecutor.DirectCallableExecutor(),
      new MetricsEventHandler(project)));

    server = new NanoServer(new ProjectAwareHandler(project, routerBuilder.build()));

    // A failed start is only logged and server stays assigned, so disposeComponent still calls
    // stop on it.
    try {
      server.start();
      logger.info("HTTP server started on port: " + server.getListeningPort());
    } catch (Exception e) {
      logger.error("Could not start an HTTP server on port: " + server.getListeningPort(), e);
    }
  }

  @Override
  public synchronized void disposeComponent() {
    try {
      // server is null when initComponent never ran.
      if (server != null) {
        server.stop();
      }
    } catch (Exception e) {
      logger.error("Could not stop server.", e);
    }
  }

  synchronized NanoHTTPD getServer() {
    return server;
  }

  @Override
  public Object execute(Callable<Object> callable) {
    // Any caller always gets null back at once, so handlers routed through this executor cannot
    // hand a value back to the HTTP layer.
    ApplicationManager.getApplication().invokeLater(() -> runHandler(callable));
    return null;
  }

  private void runHandler(Callable callable) {
    try {
      // Because the call runs later, the project may already be closed; the call is then dropped
      // with only a debug log.
      if (project.isDisposed()) {
        logger.debug("Skipping invocation cause the project {} has been disposed", project);
      } else {
        Object result = callable.call();
        // A non-null result would be lost anyway, so it is turned into an exception that the catch
        // below reports.
        if (result != null) {
          throw new IllegalStateException(String.format(
            "These handlers must return null! Returned value was %s instead.",
            result));
        }
      }
    } catch (Exception e) {
      logger.debug("Failed to invoke http handler", e);
      // There is no caller on the application thread to receive the error, so every failure,
      // including a non-null result, is reported against the project.
      ErrorReporter.handleUncaught(project, e);
    }
  }
}
