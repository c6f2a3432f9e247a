/*
 * Starts one embedded Jetty HTTP server per JVM for remoting. init() is synchronized and
 * flag-guarded, and clears the thread context class loader while initJetty() builds the server.
 * The server listens on the configured port and optional host. Every request first goes to a
 * RemotingRequestListener together with a stub servlet context. If the listener does not take the
 * request, a plain "Embedded remoting." page is returned. A JVM shutdown hook stops the server.
 */
package org.zeroturnaround.jrebel.remoting.embedded;

import com.talnolio.jrebel.bundled.javax.servlet.ServletException;
import com.talnolio.jrebel.bundled.javax.servlet.http.HttpServletRequest;
import com.talnolio.jrebel.bundled.javax.servlet.http.HttpServletResponse;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.Connector;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.Request;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.Server;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.ServerConnector;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.handler.AbstractHandler;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.util.thread.QueuedThreadPool;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.RequestCountingUtil;

public class EmbeddedRemoting {

  private static final Logger log = LoggerFactory.getLogger( "Remoting" );

  /**
   * Set before the server is built, so a start that fails or is skipped is never retried in the
   * same JVM.
   */
  private static boolean initialized = false;

  public static synchronized void init() {
    if ( initialized ) {
      return;
    }
    initialized = true;
    ClassLoader cl = MiscUtil.getContextClassLoader();
    // The context loader is cleared during Jetty setup, and the finally block restores it even
    // when initJetty throws.
    MiscUtil.setContextClassLoader( null );
    try {
      initJetty();
    } finally {
      MiscUtil.setContextClassLoader( cl );
    }
  }

  /**
   * Stays null when no port is configured; once assigned, initJetty will not build a second
   * server.
   */
  private static Server jetty = null;

  /**
   * Stub context where every getter returns null and setters do nothing; the same instance goes to
   * the request listener and to RequestCountingUtil.
   */
  private static final RebelServletContext ctx = new RebelServletContext() {

    public String getContextPath() {
      return null;
    }

    public void setAttribute( String key, Object value ) {
    }

    public void removeAttribute( String key ) {
    }

    public Object getAttribute( String key ) {
      return null;
    }

    public String getInitParameter( String key ) {
      return null;
    }

    public String getRealPath( String path ) {
      return null;
    }

    public URL getResource( String path ) throws MalformedURLException {
      return null;
    }

    public InputStream getResourceAsStream( String path ) {
      return null;
    }

    public Set<String> getResourcePaths( String path ) {
      return null;
    }
  };

  private static void initJetty() {
    log.info( "initJetty" );

    String jettyPort = ConfigurationFactory.getInstance().getProperty( EmbeddedRemotingPlugin.REMOTING_PORT );
    log.info( "Remoting port is configured to {}", jettyPort );

    // Without the port property no server is created and only the info lines above are logged.
    if ( jetty == null && jettyPort != null ) {
      log.infoEcho( "Starting embedded remoting on port {}.", jettyPort );

      jetty = prepareJetty();

      try {
        ServerConnector connector = new ServerConnector( jetty );
        // A non-numeric value such as "abc" throws NumberFormatException, which the catch below
        // logs as a warning; jetty stays assigned but not started.
        connector.setPort( Integer.parseInt( jettyPort ) );

        String host = ConfigurationFactory.getInstance().getProperty( EmbeddedRemotingPlugin.REMOTING_HOST );
        // A null host leaves the connector bound to all interfaces.
        connector.setHost( host );

        jetty.setConnectors( new Connector[] { connector } );

        jetty.start();

        // Reached only after start() succeeds, so request counting is never registered for a
        // server that failed to start.
        RequestCountingUtil.register( ctx );

        registerForShutdown( jetty );
        // getLocalPort reports the actually bound port, which differs from the configured value
        // when it is 0.
        log.infoEcho( "Embedded remoting started successfully with '{}-{}:{}'.", connector.getName(),
            connector.getHost(), connector.getLocalPort() );
      } catch ( Exception e ) {
        log.warnEcho( "Embedded remoting failed to start.", e );
      }
    }
  }

  private static void registerForShutdown( final Server jetty ) {
    // Failures while stopping are ignored because the JVM is exiting anyway.
    Runtime.getRuntime().addShutdownHook( new Thread( "rebel-remote-cleanup" ) {

      public void run() {
        try {
          jetty.stop();
        } catch ( Exception e ) { // NOPMD
          // no need to log on jvm shutdown
        }
      }
    } );
  }

  private static Server prepareJetty() {
    Server jettyServer = new Server( makeThreadPool( "rebel-remoting-pool" ) );
    jettyServer.setHandler( new AbstractHandler() {

      private final RemotingRequestListener remotingRequestHandlerWrapper = new RemotingRequestListener();

      public void handle( String target, Request baseRequest, HttpServletRequest request,
          HttpServletResponse response ) throws IOException, ServletException {
        // The listener gets first chance; only when it returns false does the fallback answer with
        // 200 and a short text body.
        boolean handled = passToRemoting( request, response );
        if ( !handled ) {
          response.setContentType( "text/html;charset=utf-8" );
          response.setStatus( HttpServletResponse.SC_OK );
          // Marking the base request handled stops Jetty from treating it as unmatched.
          baseRequest.setHandled( true );
          response.getWriter().println( "Embedded remoting." );
        }
      }

      private boolean passToRemoting( HttpServletRequest request, HttpServletResponse response ) {
        return remotingRequestHandlerWrapper.rawRequest( ctx, request, response );
      }
    } );

    // The scheduler is created as a daemon, like the thread pool, so neither keeps the JVM alive.
    jettyServer.addBean( new ScheduledExecutorScheduler( "rebel-connector-scheduler", true ) );

    return jettyServer;
  }

  private static QueuedThreadPool makeThreadPool( String name ) {
    QueuedThreadPool threadPool = new QueuedThreadPool();
    threadPool.setName( name );
    // Daemon threads let the host application exit without waiting for the remoting server.
    threadPool.setDaemon( true );
    return threadPool;
  }
}
