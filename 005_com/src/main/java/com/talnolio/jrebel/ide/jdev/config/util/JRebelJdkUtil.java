package com.talnolio.jrebel.ide.jdev.config.util;

import java.io.File;

import org.zeroturnaround.common.jvm.JavaExeJVM;
import org.zeroturnaround.common.jvm.JavaHomeJVM;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * The JVM that a JDeveloper run starts: from its java executable or its Java home.
 */
public final class JRebelJdkUtil {

  public static JavaVM getJavaExeJVM(String pathToJavaExe) {
    return new JavaExeJVM(pathToJavaExe, getTempFolder());
  }

  public static JavaVM getJavaHomeJVM(String javaHome) {
    return new JavaHomeJVM(new File(javaHome), getTempFolder());
  }

  private static File getTempFolder() {
    return JRebelClientAdapter.getInstance().getClientSettings().getIdeTempFolder();
  }
}
