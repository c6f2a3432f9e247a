package com.talnolio.jdi.util;

import com.sun.jdi.connect.spi.Connection;

import java.io.IOException;

/**
 * The JDWP connection to a debuggee, whose packets and closing go through the IDE's {@link VMConnectionController}
 * when it has one.
 */
public class ConnectionWrapper extends Connection {

  private final VMConnectionController controller;
  private final Connection underlying;

  public ConnectionWrapper(VMConnectionController controller, Connection underlying) {
    this.controller = controller;
    this.underlying = underlying;
  }

  @Override
  public byte[] readPacket() throws IOException {
    byte[] packet = underlying.readPacket();
    return controller == null ? packet : controller.connectionReadPacket(this, packet);
  }

  @Override
  public void writePacket(byte[] packet) throws IOException {
    underlying.writePacket(controller == null ? packet : controller.connectionWritePacket(this, packet));
  }

  @Override
  public void close() throws IOException {
    if (controller == null || controller.connectionClosing(this)) {
      underlying.close();
    }
  }

  @Override
  public boolean isOpen() {
    return underlying.isOpen();
  }
}
