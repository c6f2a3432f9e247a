package com.talnolio.jrebel.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.android.runtime.json.AgentStatusInfo;
import com.talnolio.jrebel.android.runtime.json.timeline.Timeline;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starting the agent in the installed app: its status service writes the status file that the service reads. */
class AgentStarterTest {
  @TempDir
  Path sdk;

  @Test
  void theAgentsStatusIsReadFromTheFileItsServiceWrites() throws Exception {
    Path adb = Files.createDirectories(sdk.resolve("platform-tools")).resolve("adb");
    Files.writeString(adb, "#!/bin/sh\ncd \"$(dirname \"$0\")\"\necho \"$*\" >> log\n[ \"$1\" = -d ] && shift\n"
        + "case \"$1 $2\" in\n"
        + "  'shell am') echo '{\"pid\":4242,\"port\":7777,\"version\":\"2.5.0\"}' > status; echo 'Starting service' ;;\n"
        + "  'shell cat') cat status ;;\n"
        + "esac\n");
    adb.toFile().setExecutable(true);
    DeviceSession device = new DeviceSession(new DeviceSpec(new AndroidSdk(sdk), DeviceTarget.USB));

    AgentStatusInfo status = AgentStarter.startAgent(device, 21, "com.example", 5000, new Timeline().addWorker("Start"));
    assertEquals(7777, status.port);
    assertEquals("2.5.0", status.version);
    String log = Files.readString(adb.resolveSibling("log"));
    assertTrue(log.contains("-d shell am startservice --user 0 --es statusPath /data/local/tmp/jrebel-com.example.status -n "
        + "com.example/com.talnolio.jrebel.android.boot.AgentStatusService"), log);
  }
}
