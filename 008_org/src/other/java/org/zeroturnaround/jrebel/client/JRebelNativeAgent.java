package org.zeroturnaround.jrebel.client;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.common.util.EnvironmentUtil;

public class JRebelNativeAgent {

  /**
   * Only the macOS list accepts "arm64", and macOS has no 32-bit list, so 32-bit values never
   * match on a Mac.
   */
  public static final List<String> SUPPORTED_WIN_AND_LINUX_ARCH_LIST_32 =
      Arrays.asList("x86", "i386", "i486", "i586", "i686");
  public static final List<String> SUPPORTED_WIN_AND_LINUX_ARCH_LIST_64 =
      Arrays.asList("amd64", "x86_64", "x86-64", "aarch64");
  public static final List<String> SUPPORTED_MACOS_ARCH_LIST =
      Arrays.asList("amd64", "x86_64", "x86-64", "aarch64", "arm64");
  /**
   * contains prefixes of JRebel agent : linux (libjrebel), windows (jrebel32, jrebel64)
   */
  public static final String NATIVE_AGENT_PATTERN = ".*(libjrebel|jrebel32\\.dll|jrebel64\\.dll).*";

  /**
   * chooses the agent for the given OS and architecture
   *
   * @param libFolder a lib folder which contains native agent
   * @param os operating system
   * @param osArch architecture
   * @return native agent file, or null if none exists
   */
  static File agentLibForCurrentOS(File libFolder, EnvironmentUtil.OS os, String osArch) {
    String libName = agentLibNameForCurrentOS(os, osArch);
    if (libName != null) {
      File libFile = new File(libFolder, libName);
      // A mapped name with no regular file behind it, such as a missing file or a directory, also
      // gives null.
      return libFile.isFile() ? libFile : null;
    }
    return null;
  }

  public static String agentLibNameForCurrentOS(EnvironmentUtil.OS os, String osArch) {
    String libName = null;

    if (os == EnvironmentUtil.OS.LINUX) {
      if (SUPPORTED_WIN_AND_LINUX_ARCH_LIST_64.contains(osArch)) {
        // Only "aarch64" gets the separate Linux library; on Windows it maps to jrebel64.dll.
        libName = isAarch64(osArch) ? "libjrebelaarch64.so" : "libjrebel64.so";
      } else if (SUPPORTED_WIN_AND_LINUX_ARCH_LIST_32.contains(osArch)) {
        libName = "libjrebel32.so";
      }
    } else if (os == EnvironmentUtil.OS.WINDOWS) {
      if (SUPPORTED_WIN_AND_LINUX_ARCH_LIST_64.contains(osArch)) {
        libName = "jrebel64.dll";
      } else if (SUPPORTED_WIN_AND_LINUX_ARCH_LIST_32.contains(osArch)) {
        libName = "jrebel32.dll";
      }
    } else if (os == EnvironmentUtil.OS.MAC && SUPPORTED_MACOS_ARCH_LIST.contains(osArch)) {
      // One dylib serves both Intel and ARM values on macOS.
      libName = "libjrebel64.dylib";
    }

    // Null for any other OS, an unlisted architecture, or a null osArch.
    return libName;
  }

  private static boolean isAarch64(String arch) {
    return "aarch64".equals(arch);
  }
}
