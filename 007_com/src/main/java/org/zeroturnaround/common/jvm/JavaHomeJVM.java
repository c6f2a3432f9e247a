package org.zeroturnaround.common.jvm;

import java.io.File;

/** The JVM installed in a java home folder. */
public class JavaHomeJVM extends JavaExeJVM {

  public JavaHomeJVM(File javaHome, File tmpDir) {
    super(JVMUtil.getCanonicalJavaPath(javaHome, null), tmpDir);
  }
}
