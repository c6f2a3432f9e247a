/*
 * Holds one shared IDEPluginHTTPServer, created with server ID "singleton" when the class loads,
 * and returns it on every call.
 */
package org.zeroturnaround.jrebel.ide.common.http.server;

import org.zeroturnaround.jrebel.ide.common.notifications.IDEPluginHTTPServer;

public class IDEPluginHttpServerHolder {
  private static final IDEPluginHTTPServer SERVER_INSTANCE = new IDEPluginHTTPServer("singleton");

  public static IDEPluginHTTPServer getInstance() {
    return SERVER_INSTANCE;
  }
}
