package org.zeroturnaround.common.jvm;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Implementations supply the raw properties; AbstractJavaVM derives the version checks and
 * detailed text from them.
 */
public interface JavaVM {

  /**
   * A file path to the java executable (java command).
   */
  @NotNull
  String pathToJavaExe();

  /**
   * True when the VM vendor is IBM.
   */
  boolean isIBM();

  /**
   * JDKs 1.4 and lower and IBM's JDKs need to be bootstrapped by rebel.jar.
   */
  boolean needsRebelBootstrap();

  /**
   * Last modified timestamp to the java executable.
   */
  long lastModified();

  boolean isJava5OrLater();

  boolean isJava6OrLater();

  boolean isJava9OrLater();

  /**
   * JVM info text in format "$VM_NAME (version: $VM_VERSION, info: $INFO, vendor: $VM_VENDOR, arch: $OS_ARCH)"
   * For example: HotSpot(TM) Client VM (version: 1.5.0_16-b02, info: compiled mode, vendor: Sun Microsystems Inc., arch: x86) 
   *
   * @return JVM info text
   */
  @NotNull
  String getDetailedVersion();

  /**
   * Keys read elsewhere include java.vm.name, java.vm.version, java.vm.info, java.vm.vendor,
   * os.arch and java.specification.version.
   */
  @NotNull
  Map<String, String> getVersionProperties();
  
  /**
   * JVM version used for comparison (e.g. 6, 7, 8, 9, 14)
   *   
   * @return version number
   */
  int getJavaVersionNumber();
  
  /**
   * Experimental operation to optimize jvm properties access beforehand. Smart implementations migh look up certain properties asynchronously.
   */
  void cacheJvmProperties();
}
