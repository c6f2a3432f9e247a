/*
 * Runs a NanoHTTPD server that passes each session to a single RequestHandler and runs its work on
 * its own RequestExecutor. By default it binds to the loopback address on port 0, so the operating
 * system picks a free port.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.http.NanoHTTPD;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;

public class LocalHttpServer extends NanoHTTPD {

  private static final Logger logger = LogFactory.getLogger(LocalHttpServer.class);

  /**
   * Computed once when the class loads, so an UnknownHostException there surfaces as a class
   * initialization failure.
   */
  private static final InetSocketAddress defaultAddress = ephemeralAddress();

  private final RequestHandler handler;

  private static InetSocketAddress ephemeralAddress() {
    try {
      return new InetSocketAddress(InetAddress.getByName(null), 0);
    } catch (UnknownHostException e) {
      // loopback adapter should exist anyway
      throw new RuntimeException(e);
    }
  }

  public LocalHttpServer(RequestHandler handler) {
    this(defaultAddress, handler, null);
  }

  public LocalHttpServer(InetSocketAddress address, RequestHandler handler, NanoHTTPD.o streamHandler) {
    // Each server gets a new RequestExecutor of its own, which a() closes.
    super(address, RequestExecutor.create(), streamHandler);
    this.handler = handler;
  }

  @Override
  public NanoHTTPD.k a(NanoHTTPD.i session) {
    try {
      return handler.handle(session);
    } catch (Exception e) {
      // Checked exceptions from the handler are rethrown unchecked, since the overridden method
      // declares none.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void a() {
    logger.d("Stopping.");
    try {
      // The finally block closes the executor, cast from the inherited field a, even when
      // super.a() throws.
      super.a();
    } finally {
      ((RequestExecutor)a).close();
    }
  }
}
