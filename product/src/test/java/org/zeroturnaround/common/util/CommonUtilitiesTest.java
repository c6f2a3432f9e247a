package org.zeroturnaround.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.exec.SafeExec;

class CommonUtilitiesTest {

  @Test
  void versionsOrderByTheirNumbersAndASnapshotBeforeItsRelease() {
    List<Version> versions = new ArrayList<>();
    for (String v : Arrays.asList("1.10", "1.9.2", "2.0", "2.0-SNAPSHOT", "1.9")) {
      versions.add(new Version(v));
    }
    versions.sort(null);
    assertEquals("[1.9, 1.9.2, 1.10, 2.0-SNAPSHOT, 2.0]", versions.toString());
    assertTrue(new Version("2.0-SNAPSHOT").isSnapshot());
  }

  @Test
  void environmentAndProcesses() throws Exception {
    assertTrue(EnvironmentUtil.is64Bit("amd64"));
    assertTrue(EnvironmentUtil.is64Bit("aarch64"));
    assertFalse(EnvironmentUtil.is64Bit("x86"));
    assertEquals(EnvironmentUtil.OS.WINDOWS, EnvironmentUtil.getOS("Windows 11"));
    assertEquals(EnvironmentUtil.OS.MAC, EnvironmentUtil.getOS("Mac OS X"));

    if (!EnvironmentUtil.isWindows()) {
      SafeExec.ExecResult result = SafeExec.execute("sh", "-c", "echo first; echo last; echo oops >&2; exit 3");
      assertEquals(3, result.exitCode);
      assertEquals("last", result.lastLineOfOutput());
      assertEquals("oops", result.errorOutput.trim());
    }
  }
}
