package com.talnolio.jrebel.android;

import java.io.Closeable;

/**
 * The host port forwarded to the agent on the device; closing it removes the forward.
 */
public final class AgentChannel implements Closeable {
  private final DeviceSession device;
  public final int localPort;

  public AgentChannel(DeviceSession device, int localPort) {
    this.device = device;
    this.localPort = localPort;
  }

  @Override
  public void close() {
    try {
      PortForwarder.removeForward(device, localPort);
    } catch (Exception e) {
      AbstractConnector.logger.debug("Removing the forward of port {} failed: {}", localPort, e.toString());
    }
  }
}
