package com.talnolio.jdi.util.log.jdwp;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A JDWP packet as it went over the connection, to be written to the JDWP log.
 */
public class Packet {

  private final byte[] bytes;

  public Packet(byte[] bytes) {
    this.bytes = bytes;
  }

  public static void writePacket(Packet packet, DataOutputStream out) throws IOException {
    if (packet != null) {
      out.write(packet.bytes);
      out.flush();
    }
  }
}
