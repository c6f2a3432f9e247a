/*
 * Checked ConnectException that AdbConnector turns into a request to reinstall the agent.
 */
package com.zt.jrebel.android.service.connection;

import java.net.ConnectException;

public class AgentVersionMismatchException extends ConnectException {
  public AgentVersionMismatchException(String message) {
    super(message);
  }
}
