package org.zeroturnaround.common.jvm;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JVMUtil {

  private final static Log log = JRebelClientAdapter.getInstance().getLogger(JVMUtil.class);

  public static final String DEFAULT_JAVA_EXE = "java";

  /**
   * The <code>java.home</code> property.
   */
  public static final String JAVA_HOME = "java.home";      //$NON-NLS-1$

  /** Standard system property java.version = {version} */
  public final static String JAVA_VERSION = "java.version";

  /** Standard system property java.vm.vendor = {vm-vendor, e.g. Sun Microsystems Inc.} */
  public final static String JAVA_VM_VENDOR = "java.vm.vendor";

  /** JVM implementor property */
  public final static String IMPLEMENTOR = "implementor";

  /** Standard property os.arch=x86_64 */
  public final static String OS_ARCH = "os.arch";

  /** Standard property os.name=Linux/Windows */
  public final static String OS_NAME = "os.name";

  /** The properties read from a JVM to tell what it is. */
  public final static List<String> JVM_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
    JAVA_VERSION, "java.specification.version", "java.vm.name", "java.vm.version", "java.vm.info", JAVA_VM_VENDOR,
    IMPLEMENTOR, OS_ARCH, OS_NAME, JAVA_HOME));

  /**
   * The file-name loop is the outer one, so "java" in either location wins over "java.exe", and
   * "j9" is only tried after both.
   */
  private final static String[] candidateJavaFiles = {DEFAULT_JAVA_EXE, DEFAULT_JAVA_EXE + ".exe", "j9", "j9.exe"};
  /**
   * jre/bin is tried before bin, so a JDK containing a JRE resolves to the JRE's executable.
   */
  private final static String[] candidateJavaLocations = {
    "jre" + File.separatorChar + "bin" + File.separatorChar,
    "bin" + File.separatorChar
  };

  /**
   * javaHome is only searched when no explicit executable is given, meaning null or the bare
   * "java". The result is never null.
   */
  static String getCanonicalJavaPath(File javaHome, String pathToJava) {
    // trying to find java executable
    if (javaHome != null && (DEFAULT_JAVA_EXE.equals(pathToJava) || pathToJava == null)) {
      File javaExecutable = findJavaExecutable(javaHome);
      if (javaExecutable != null) {

        try {
          return javaExecutable.getCanonicalFile().getPath();
        } catch (IOException e) {
          log.warn(e);
          // A found executable that cannot be canonicalized falls back to the bare command name,
          // not to the found path.
          return DEFAULT_JAVA_EXE;
        }
      }
    }

    if (DEFAULT_JAVA_EXE.equals(pathToJava) || pathToJava == null) {
      return DEFAULT_JAVA_EXE;
    }

    // reference to existing java executable => double-check
    try {
      // An explicit path is canonicalized, resolving symbolic links and "." or ".." segments. On
      // IOException it is returned as given.
      return new File(pathToJava).getCanonicalFile().getPath();
    } catch (IOException e) {
      log.warn(e);
      return pathToJava;
    }
  }

  /**
   * Looks for a java executable under bin/ or jre/bin/ of the given location.
   *
   * @param vmInstallLocation The JVM install location.
   * @return java command for this VM Install.
   */
  private static File findJavaExecutable(File vmInstallLocation) {
    log.trace("JVMUtil.findJavaExecutable() vmInstallLocation=" + vmInstallLocation);

    // Try each permutation of bin/ and \jre\bin
    for (int i = 0; i < candidateJavaFiles.length; i++) {
      for (int j = 0; j < candidateJavaLocations.length; j++) {
        String candidate = candidateJavaLocations[j];
        File javaFile = new File(vmInstallLocation, candidate + candidateJavaFiles[i]);
        if (javaFile.isFile()) {
          return javaFile;
        }
      }
    }

    return null;
  }

  /**
   * @return "$VM_NAME (version: $VM_VERSION, info: $INFO, vendor: $VM_VENDOR, arch: $OS_ARCH)"
   */
  public static String getDetailedJavaVersion(String vmName, String vmVersion, String vmInfo, String vmVendor, String osArch) {
    // Missing parts are printed as "null".
    return vmName + " (version: " + vmVersion + ", info: " + vmInfo + ", vendor: " + vmVendor + ", arch: " + osArch + ")";
  }

  /**
   * True only if a regular file named java, java.exe, j9 or j9.exe exists under bin or jre/bin of
   * javaHome.
   */
  public static boolean isValid(String javaHome) {
    if (javaHome != null) {
      File javaExe = JVMUtil.findJavaExecutable(new File(javaHome));
      if (javaExe != null) {
        return true;
      }
    }

    return false;
  }

}
