/*
 * Finds the native agent library in a given lib folder by choosing a file name from the host OS
 * and the VM's bitness, and returns it only if that file exists. Operating systems other than
 * Linux, Windows and macOS yield none.
 */
package org.zeroturnaround.jrebel.client;

import java.io.File;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.util.EnvironmentUtil;

public class JRebelNativeAgent {
  /**
   * Matches any path containing libjrebel, jrebel32.dll or jrebel64.dll anywhere, so the .so and
   * .dylib names are covered by libjrebel.
   */
  public static final String NATIVE_AGENT_PATTERN = ".*(libjrebel|jrebel32\\.dll|jrebel64\\.dll).*";

  private final File libFolder;

  public JRebelNativeAgent(File libFolder) {
    this.libFolder = libFolder;
  }

  public Maybe<File> agentLibForCurrentOS(boolean vm64bit) {
    String libName = null;
    if (EnvironmentUtil.isLinux()) {
      libName = vm64bit ? "libjrebel64.so" : "libjrebel32.so";
    } else if (EnvironmentUtil.isWindows()) {
      libName = vm64bit ? "jrebel64.dll" : "jrebel32.dll";
    } else if (EnvironmentUtil.isMac()) {
      libName = vm64bit ? "libjrebel64.dylib" : "libjrebel32.dylib";
    }

    if (libName != null) {
      File libFile = new File(libFolder, libName);
      // Returns none when the expected file is missing or is not a regular file, for example a
      // 64-bit VM on Windows with only jrebel32.dll present.
      return libFile.isFile() ? Maybe.some(libFile) : Maybe.<File>none();
    }

    return Maybe.none();
  }

  public File getClientJar() {
    // The path is built without checking that the jar exists.
    return new File(libFolder, "jrebel-config-client-fat.jar");
  }
}
