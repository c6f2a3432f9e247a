package org.zeroturnaround.jrebel.ide.common.http.server;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.Connector;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.Handler;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.Server;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.ServerConnector;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.util.thread.QueuedThreadPool;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.util.thread.ThreadPool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Embedded HTTP server. Mainly for receiving notifications from JRebel.
 */
public class IDEPluginHTTPServer {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IDEPluginHTTPServer.class);

  private static final int DEFAULT_NOTIFICATION_PORT = 17434;
  /**
   * Upper bound for the QueuedThreadPool serving notification requests.
   */
  private static final int MAX_THREADS = 5;

  private final Server server;
  private int port = 0;

  public IDEPluginHTTPServer(String serverId, Handler handler) {
    // The id is required because it names the thread pool, and sanitizeServerId would fail on
    // null.
    if (serverId == null) {
      throw new IllegalStateException("Server ID should not be null");
    }
    this.server = createServer(serverId);
    this.server.setHandler(handler);
  }

  @NotNull
  private static Server createServer(String serverId) {

    ThreadPool threadPool = createThreadPool(serverId);
    Server server = new Server(threadPool);

    return server;
  }

  @NotNull
  private static ThreadPool createThreadPool(String serverId) {
    QueuedThreadPool threadPool = new QueuedThreadPool(MAX_THREADS);
    threadPool.setName(getPoolName(serverId));
    // Daemon threads let the JVM exit without the server being stopped.
    threadPool.setDaemon(true);
    return threadPool;
  }

  private static String getPoolName(String serverId) {
    return "rebel-notificationServer-" + sanitizeServerId(serverId);
  }

  private static String sanitizeServerId(String id) {

    // strip '%' characters from the id
    return id.replace("%", "");
  }

  public void start() throws Exception {
    log.debug("HttpServer start");

    // The connector is opened before start so the bound port is known and logged. When port 0 was
    // requested, that is the OS-assigned port.
    final ServerConnector boundConnector = getBoundConnector(server);

    port = boundConnector.getLocalPort();
    log.debug("Start HttpServer on port {} on host {}", port, boundConnector.getHost());
    server.setConnectors(new Connector[] { boundConnector });

    server.start();
  }

  public void stop() {
    // Port is still 0 here if start never bound a connector.
    log.debug("HttpServer stop on port {}", port);
    try {
      server.stop();
    } catch (Exception e) {
      log.error("Failed to stop HttpServer", e);
    }
  }

  @Nullable
  public String getNotificationUrl() {
    // Null until start has bound a port.
    return port > 0 ? "http://localhost:" + Integer.toString(port) : null;
  }

  /**
   * Tries to find a free port, to which the server's HTTP connector should
   * bind itself, and opens this connector.
   * <p/>
   * The following procedure is used to find the port:
   * <ol>
   * <li>First try to use the default port of {@value #DEFAULT_NOTIFICATION_PORT}. If this fails, proceed to step 2.</li>
   * <li>Then try any available port provided by the operating system. If this
   * fails, proceed to step 3.</li>
   * <li>Fail with an IllegalStateException.</li>
   * </ol>
   *
   * @return the connector connected to the HTTP server
   */
  @NotNull
  private static ServerConnector getBoundConnector(Server server) {
    // A configured rebel.notification.url bypasses the default and dynamic ports. If it cannot be
    // bound, startup fails with no fallback.
    InetSocketAddress userConfigured = getUserConfiguredSocketAddress();

    // if explicitly specified, bind to whatever the user wants or fail
    if (userConfigured != null) {
      try {
        return openConnector(server, userConfigured);
      } catch (IOException e) {
        throw new IllegalArgumentException("Failed to bind HTTP server to user provided socket address", e);
      }
    }

    // prefer to bind to the default port
    try {
      // Loopback only, so the default port is not exposed on other interfaces.
      return openConnector(server, new InetSocketAddress(getLoopbackInterface(), DEFAULT_NOTIFICATION_PORT));
    } catch (IOException defaultPortFailure) {
      log.warn("Failed to open notification server on default port", defaultPortFailure);
    }

    // let OS provide port to bind to if default port is not available
    try {
      // Port 0 asks the OS for any free port. Failure here ends the search.
      InetSocketAddress addressWithDynamicPort = new InetSocketAddress(getLoopbackInterface(), 0);
      return openConnector(server, addressWithDynamicPort);
    } catch (IOException e) {
      throw new IllegalStateException("Could not bind HTTP server to any port", e);
    }
  }

  @NotNull
  private static ServerConnector openConnector(Server server, InetSocketAddress configuredSocketAddress) throws IOException {
    ServerConnector connector = new ServerConnector(server);
    connector.setHost(configuredSocketAddress.getHostName());
    connector.setPort(configuredSocketAddress.getPort());
    try {
      connector.open();
      return connector;
    } catch (IOException e) {
      // Closes the partly set up connector before rethrowing, so the caller can try the next
      // address with a fresh one.
      try {
        log.info("Failed to bind connector {}", connector);
        connector.close();
      } catch (Exception closingFailure) {
        log.warn("Failed to clean up connector we could not open", closingFailure);
      }
      // The original bind failure is rethrown, not any failure from closing.
      throw e;
    }
  }

  /**
   * @return a preference-provided socket address or <code>null</code> if no
   *         socket address has been set
   */
  @Nullable
  private static InetSocketAddress getUserConfiguredSocketAddress() {
    String notificationUrl = RebelConf.getProperty("rebel.notification.url");
    if (notificationUrl == null) {
      return null;
    }

    try {
      final URI uri = new URI(notificationUrl);
      // A URL without a scheme is accepted. Any scheme other than http, such as https, is
      // rejected.
      if (uri.getScheme() != null && !uri.getScheme().equals("http")) {
        throw new IllegalArgumentException("Notification server supports only http protocol");
      }

      // A URL without a port gives -1, and one without a host gives null. InetSocketAddress
      // rejects both with IllegalArgumentException.
      return new InetSocketAddress(uri.getHost(), uri.getPort());
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Was not able to parse rebel.notification.url", e);
    }
  }

  @NotNull
  private static InetAddress getLoopbackInterface() {
    try {
      // InetAddress.getByName(null) returns the loopback address.
      return InetAddress.getByName(null);
    } catch (UnknownHostException e) {
      throw new IllegalStateException(e);
    }
  }
}
