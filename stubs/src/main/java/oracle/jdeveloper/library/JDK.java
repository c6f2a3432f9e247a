package oracle.jdeveloper.library;

import java.io.File;

/** Stand-in for JDeveloper's JDK library: a Java installation. */
public class JDK {
  private final File javaHome;

  public JDK(File javaHome) {
    this.javaHome = javaHome;
  }

  public File getJavaExecutable() {
    return new File(new File(javaHome, "bin"), File.separatorChar == '\\' ? "java.exe" : "java");
  }
}
