/*
 * Runs an HTTP server that passes each request to one RequestHandler. Connection threads come from
 * a RequestExecutor, which is closed when the server stops.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.http.NanoHTTPD;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delegates requests to a RequestHandler and shuts down the request executor when stopped.
 */
public class NanoServer extends NanoHTTPD {

  private static final Logger LOG = LoggerFactory.getLogger(NanoServer.class);

  private static final InetSocketAddress LOCAL_ADDRESS = resolveLocalAddress();

  private static InetSocketAddress resolveLocalAddress() {
    try {
      // A null host name resolves to the loopback address, and port 0 lets the operating system
      // pick a free port when the server binds.
      return new InetSocketAddress(InetAddress.getByName(null), 0);
    } catch (UnknownHostException e) {
      throw new RuntimeException(e);
    }
  }

  private final RequestHandler handler;

  public NanoServer(RequestHandler handler) {
    this(LOCAL_ADDRESS, handler, null);
  }

  public NanoServer(InetSocketAddress address, RequestHandler handler, NanoHTTPD.ServerSocketFactory serverSocketFactory) {
    super(address.getHostString(), address.getPort());
    // The executor is installed here, which lets stop cast asyncRunner back to RequestExecutor.
    setAsyncRunner(RequestExecutor.createDefault());
    if (serverSocketFactory != null) {
      setServerSocketFactory(serverSocketFactory);
    }
    this.handler = handler;
  }

  @Override
  public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
    try {
      return handler.handle(session);
    } catch (Exception e) {
      // Checked exceptions from the handler are rethrown unchecked because serve does not declare
      // them.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void stop() {
    LOG.debug("Stopping.");
    try {
      // The executor is shut down in finally, even if stopping the server throws.
      super.stop();
    } finally {
      ((RequestExecutor)asyncRunner).close();
    }
  }
}
