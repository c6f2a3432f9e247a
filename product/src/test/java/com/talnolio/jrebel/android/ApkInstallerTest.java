package com.talnolio.jrebel.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talnolio.jrebel.android.runtime.json.timeline.Timeline;
import com.talnolio.jrebel.android.util.install.OlderSdkException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Installing the APK through adb: a reinstall that pm refuses as incompatible, and a refused install. */
class ApkInstallerTest {
  @TempDir
  Path sdk;

  @Test
  void anIncompatibleAppIsUninstalledFirstAndARefusalGivesItsReason() throws Exception {
    Path adb = Files.createDirectories(sdk.resolve("platform-tools")).resolve("adb");
    Files.writeString(adb, "#!/bin/sh\ncd \"$(dirname \"$0\")\"\necho \"$*\" >> log\n"
        + "case \"$1 $3\" in\n"
        + "  push*) echo '1 file pushed' ;;\n"
        + "  uninstall*) touch uninstalled; echo Success ;;\n"
        + "  'shell install') if [ -e uninstalled ]; then echo Success; else cat answer; fi ;;\n"
        + "esac\n");
    adb.toFile().setExecutable(true);
    DeviceSession device = new DeviceSession(new DeviceSpec(new AndroidSdk(sdk), DeviceTarget.DEFAULT));
    Path apk = Files.write(sdk.resolve("app.apk"), new byte[] {1});

    Files.writeString(adb.resolveSibling("answer"), "Failure [INSTALL_FAILED_UPDATE_INCOMPATIBLE]\n");
    ApkInstaller.installApk(device, "com.example", apk, new Timeline().addWorker("Install"));
    String tmp = "/data/local/tmp/jrebel-com.example.apk";
    assertEquals("push " + apk + " " + tmp + "\nshell pm install -r " + tmp + "\nuninstall com.example\nshell pm install " + tmp
        + "\nshell rm " + tmp + "\n", Files.readString(adb.resolveSibling("log")));

    Files.delete(adb.resolveSibling("uninstalled"));
    Files.writeString(adb.resolveSibling("answer"), "Failure [INSTALL_FAILED_OLDER_SDK]\n");
    assertThrows(OlderSdkException.class, () -> ApkInstaller.installApk(device, "com.example", apk, new Timeline().addWorker("Install")));
  }
}
