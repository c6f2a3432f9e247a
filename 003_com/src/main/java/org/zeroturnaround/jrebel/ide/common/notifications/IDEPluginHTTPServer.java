/*
 * Runs a small HTTP listener bound to the loopback address that accepts one connection at a time,
 * reads a request body and forwards it, parsed by NotificationMessageParser, to a
 * NotificationProtocol tied to the server ID. start submits the accept loop to a single-thread
 * executor. The loop picks its port from the rebel.notification.url setting, else the default
 * port, else a system-chosen one, and publishes the bound port in the volatile port field. stop
 * clears the run flag and closes the shared server socket so a blocked accept returns and the loop
 * exits. getNotificationUrl reports the bound port, or null while none is bound.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * HTTP server on localhost that receives notification messages sent to it
 * and passes them on to the notification protocol.
 * By default it listens on port 17434.
 */
public class IDEPluginHTTPServer {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IDEPluginHTTPServer.class);
  private static final int DEFAULT_NOTIFICATION_PORT = 17434;
  public static final String KEY_NOTIFICATION_SERVER_ID = "notificationServerId";

  private final ExecutorService executor;
  private final NotificationProtocol protocol;

  /**
   * Read by the worker loop and written by start and stop on other threads, hence volatile.
   */
  private volatile boolean run = true;
  /**
   * Zero means no port is bound yet or binding failed, which is what getNotificationUrl checks.
   */
  private volatile int port = 0;

  /**
   * Assigned by the worker thread once bound, so that stop can close it and unblock accept.
   */
  private ServerSocket serverSocket;

  public IDEPluginHTTPServer(String serverId) {
    // A null ID is rejected before the thread name and the protocol are built from it.
    if(serverId == null) {
      throw new IllegalStateException("Server ID should not be null");
    }
    this.executor = ExecutorUtil.newSingleThreadExecutor(threadName(serverId));
    this.protocol = new NotificationProtocol(serverId);
  }

  /**
   * For ID "a%b" the pattern is "rebel-notificationServer-ab-%d", leaving the trailing %d as the
   * only format placeholder.
   */
  private static String threadName(String serverId) {
    return "rebel-notificationServer-" + sanitizeServerId(serverId) + "-%d";
  }

  //avoid issues with Executors trying to format the thread name
  private static String sanitizeServerId(String id) {
    return id.replace("%", "");
  }

  public void start() {
    log.debug("NotificationServer start");
    run = true;
    executor.execute(getRunnable());
  }

  public void stop() {
    log.debug("NotificationServer stop on port {}", port);
    // Only the first stop after a start does work; closing the socket makes a blocked accept throw
    // SocketException, and because run is already false the loop breaks without logging an error.
    if (run) {
      this.run = false;

      executor.shutdown();
      try {
        if (serverSocket != null) {
          this.serverSocket.close();
        }
        this.serverSocket = null;
      } catch (IOException e) {
        log.debug(e);
      }
    }
  }

  @Nullable
  public String getNotificationUrl() {
    return (port > 0) ? "http://localhost:" + Integer.toString(port) : null;
  }

  private Runnable getRunnable() {
    return new Runnable() {
      @Override
      public void run() {
        ServerSocket socket;
        try {
          // A configured port is bound exactly; with none configured, findOpenSocket chooses one.
          port = getUserConfiguredPort();
          if (port == 0) {
            socket = findOpenSocket();
          } else {
            socket = createServerSocket(port);
          }
          // Replace the requested value with the port actually bound, which differs when the
          // system picked it.
          port = socket.getLocalPort();
          log.info("Using socket: {} for notification server.", socket);
        } catch (Exception e) {
          log.error("Couldn't listen on port {}", port, e);
          // Reset so getNotificationUrl returns null and a later stop skips its shutdown steps.
          port = 0;
          run = false;
          return;
        }

        serverSocket = socket;

        // Connections are served one after another on this thread, so a slow client delays the
        // next one.
        while (run && !Thread.currentThread().isInterrupted()) {
          Socket clientSocket;
          try {
            clientSocket = socket.accept();
            log.debug("NotificationServer got connection");
          } catch (SocketException e){
            if(run) {
              log.info("Notification server socket interrupted: " + e.getMessage());
              log.error(e);
            }
            break;
          } catch (IOException e) { // catch other IOE than SocketException
            log.error(e);
            continue;
          }

          // Errors from a single client are logged so that they do not end the loop.
          try {
            communicate(clientSocket);
          } catch (IOException e) {
            log.error(e);
          } catch (RuntimeException e) {
            log.error(e);
          }
        }

        log.debug("NotificationServer shutting down. port {}", port);
        try {
          socket.close();
        } catch (IOException e) {
          log.debug(e);
        }
      }
    };
  }

  @NotNull
  private static ServerSocket findOpenSocket() throws IOException {
    ServerSocket result = getSocketWithDefaultPort();

    // default port taken, let the system pick a free one
    if (result == null) {
      // Port 0 asks the operating system for any free port.
      result = createServerSocket(0);
    }

    return result;
  }

  @Nullable
  private static ServerSocket getSocketWithDefaultPort() {
    try {
      return createServerSocket(DEFAULT_NOTIFICATION_PORT);
    } catch (IOException e) {
      // Failing to bind the default port is expected when it is in use, so it is logged only at
      // debug level.
      log.debug("Socket create failed on port: {}. Error: {}", DEFAULT_NOTIFICATION_PORT, e.getMessage());
    } catch (Exception e) {
      log.error("Unexpected error while testing port {} for free port: {}", DEFAULT_NOTIFICATION_PORT, e.getMessage());
    }

    return null;
  }

  @NotNull
  private static ServerSocket createServerSocket(int port) throws IOException {
    // backlog of up to 50 pending connections
    return new ServerSocket(port, 50, getBindAddress());
  }

  private int getUserConfiguredPort() {
    try {
      String notificationUrl = RebelConf.getProperty("rebel.notification.url");
      if (notificationUrl == null) {
        return 0;
      }

      URI uri = new URI(notificationUrl);
      int port = uri.getPort();

      if (port <= 0) {
        return 0;
      }

      return port;
    } catch (Exception e) {
      // A malformed URI is logged and treated as no configured port.
      log.error(e);
    }

    return 0;
  }

  // bind to the loopback address only, so the server is not reachable from other hosts
  @NotNull
  private static InetAddress getBindAddress() {
    try {
      // getByName(null) returns the loopback address.
      return InetAddress.getByName(null);
    } catch (UnknownHostException e) {
      // fall back to 127.0.0.1
      try {
        return InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
      } catch (UnknownHostException never) {
        throw new IllegalStateException(never);
      }
    }
  }

  private void communicate(@NotNull Socket clientSocket) throws IOException {
    PrintWriter out = null;
    BufferedReader in = null;

    try {
      // Autoflush is on, but respond still flushes, because write does not trigger autoflush.
      out = new PrintWriter(clientSocket.getOutputStream(), true);

      in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), "UTF-8"));

      String post = readData(in);

      log.debug("NotificationServer received [" + post + "]");

      // If parsing or sending throws, no reply is written; the finally block still closes the
      // socket.
      protocol.send(NotificationMessageParser.toIdeMessage(post));

      respond(out);

    } finally {
      IOUtils.closeQuietly(out);
      IOUtils.closeQuietly(in);
      clientSocket.close();
    }
  }

  // return HTTP 200 OK (empty reply)
  private void respond(PrintWriter out) {
    out.write("HTTP/1.0 200 OK\r\n\r\n");
    out.flush();
  }

  /**
   * Reads lines until the first one with no letter or digit, normally the blank line that ends the
   * headers, then reads the body while counting down the Content-Length bytes.
   */
  private String readData(BufferedReader in) throws IOException {
    StringBuilder post = new StringBuilder();
    String inputLine;
    int content = 0;

    while ((inputLine = in.readLine()) != null) {
      if (inputLine.toLowerCase().startsWith("content-length")) {
        // All non-digits are stripped, so "Content-Length: 42" gives 42.
        content = Integer.parseInt(inputLine.replaceAll("\\D+", ""));
      }
      // skip header lines until the empty line before the contents
      if (inputLine.matches(".*[\\p{Alnum}].*")) {
        continue;
      }

      // read only the supplied content-length bytes
      while (content > 0) {
        int ch = in.read();
        if (ch == -1) {
          break;
        }
        post.append(Character.toChars(ch));
        // Decrements by the UTF-8 size of each char so multi-byte text stops at the right place:
        // "é" uses 2 of the count, and the two surrogates of a supplementary character use 4.
        content -= utf8Length(ch);
      }

      // Only one body is read; anything after it is ignored.
      break;
    }

    // With no blank line, or no Content-Length before it, the result is empty.
    return post.toString();
  }

  // number of UTF-8 bytes used by one UTF-16 char (each surrogate half counts as 2)
  private static int utf8Length(int ch) {
    // For example 'A' (0x41) gives 1, 'é' (0xE9) gives 2 and '€' (0x20AC) gives 3.
    if (ch < 0x80) {
      return 1;
    }
    if (ch < 0x800 || (ch >= 0xD800 && ch <= 0xDFFF)) {
      return 2;
    }
    return 3;
  }
}
