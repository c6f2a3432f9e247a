package com.talnolio.jrebel.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The agent's port forwarded to this machine: another local port when adb cannot bind the agent's one. */
class PortForwarderTest {
  @TempDir
  Path sdk;

  @Test
  void aBusyLocalPortIsReplacedByAFreeOne() throws Exception {
    Path adb = Files.createDirectories(sdk.resolve("platform-tools")).resolve("adb");
    Files.writeString(adb, "#!/bin/sh\ncd \"$(dirname \"$0\")\"\necho \"$*\" >> log\n"
        + "[ \"$2\" = tcp:7777 ] && [ \"$3\" = tcp:7777 ] && { echo 'error: cannot bind to socket'; exit 1; }\nexit 0\n");
    adb.toFile().setExecutable(true);
    DeviceSession device = new DeviceSession(new DeviceSpec(new AndroidSdk(sdk), DeviceTarget.DEFAULT));

    assertEquals(7000, PortForwarder.forwardPort(device, 7000));
    int local = PortForwarder.forwardPort(device, 7777);
    assertNotEquals(7777, local);
    assertEquals("forward tcp:7000 tcp:7000\nforward tcp:7777 tcp:7777\nforward tcp:" + local + " tcp:7777\n",
        Files.readString(adb.resolveSibling("log")));
  }
}
