package com.talnolio.jrebel.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talnolio.jrebel.android.util.adb.DeviceNotFoundException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogcatReaderTest {
  @TempDir
  Path sdk;

  @Test
  void theDevicesLogcatIsReadThroughAdbAndParsed() throws Exception {
    Path adb = Files.createDirectories(sdk.resolve("platform-tools")).resolve("adb");
    Files.writeString(adb, "#!/bin/sh\n"
        + "[ \"$1\" = -s ] && { echo \"error: device '$2' not found\"; exit 1; }\n"
        + "[ \"$*\" = \"-d logcat -d -v time\" ] || exit 2\n"
        + "echo '--------- beginning of main'\n"
        + "echo '09-23 16:25:01.723 I/MainApp( 3741): Hello from the app'\n");
    adb.toFile().setExecutable(true);

    ByteArrayOutputStream logcat = new ByteArrayOutputStream();
    new LogcatReader(new DeviceSession(new DeviceSpec(new AndroidSdk(sdk), DeviceTarget.USB))).dumpTo(logcat);
    List<LogcatEntry> entries = LogcatParser.parse(new String(logcat.toByteArray(), StandardCharsets.UTF_8));
    assertEquals(1, entries.size());
    assertEquals("MainApp", entries.get(0).tag);
    assertEquals(3741, entries.get(0).pid);
    assertEquals("Hello from the app", entries.get(0).message);

    DeviceSession other = new DeviceSession(new DeviceSpec(new AndroidSdk(sdk), new DeviceTarget.DeviceSerial("X1")));
    assertThrows(DeviceNotFoundException.class, () -> AdbRunner.execute(other.command("shell", "date").exitValueNormal().readOutput(true)));
  }
}
