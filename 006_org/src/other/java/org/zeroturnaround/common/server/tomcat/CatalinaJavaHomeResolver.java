/*
 * Finds the Java home a Tomcat instance would run with by writing a small batch or shell script to
 * the temp dir and running it. The script is given the instance's setenv and setclasspath scripts
 * as arguments and ends by echoing JRE_HOME. The last output line is returned only if
 * JavaHomeJVM.isValid accepts it. An IOException while writing or running the script is logged and
 * yields none.
 */
package org.zeroturnaround.common.server.tomcat;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.jvm.JavaHomeJVM;
import org.zeroturnaround.common.server.JavaHomeResolver;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.common.util.FileUtilsBackports;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class CatalinaJavaHomeResolver implements JavaHomeResolver {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(CatalinaJavaHomeResolver.class);

  private static final String JRE_HOME = "JRE_HOME";

  private final File serverHome;  // instance home for tomcat
  private final File tmpDir;      // temporary dir for scripts
  /**
   * Environment handed to the resolver process, so the sourced Tomcat scripts see these variables.
   */
  private final Map<String, String> env;

  public CatalinaJavaHomeResolver(File serverHome, File tmpDir, Map<String, String> env) {
    this.serverHome = serverHome;
    this.tmpDir = tmpDir;
    this.env = env;
  }

  @Override
  public Maybe<String> getJavaHome() {
    try {
      boolean windows = EnvironmentUtil.isWindows();
      String ext = windows ? ".bat" : ".sh";
      File resolverScript = makeResolverScript(JRE_HOME, windows);
      // setenv may be absent; the generated script checks for it before calling it, while
      // setclasspath is always called.
      String setenv = new File(serverHome, "bin/setenv" + ext).getAbsolutePath();
      String setclasspath = new File(serverHome, "bin/setclasspath" + ext).getAbsolutePath();

      SafeExec.ExecResult result = SafeExec.execute(env, resolverScript.getAbsolutePath(), setenv, setclasspath);
      // The echo is the script's final command, so its value is the last line; earlier lines may
      // come from the sourced scripts.
      String javaHome = result.lastLineOfOutput();
      return JavaHomeJVM.isValid(javaHome) ? Maybe.some(javaHome) : Maybe.<String>none();
    } catch (IOException e) {
      log.error(e);
      return Maybe.none();
    }
  }

  private File makeResolverScript(String name, boolean windows) throws IOException {
    String command;

    if (windows) {
      // Both variants clear CLASSPATH, run setenv only if it exists (Windows) or is readable
      // (Unix), always run setclasspath, then echo the named variable; the first and second
      // arguments are the setenv and setclasspath paths.
      command = "@echo off\n" +
          "SET CLASSPATH=\n" +
          "if exist \"%1\" call \"%1\"\n" +
          "call \"%2\"\n" +
          "echo %" + name + "%";
    } else {
      command = "CLASSPATH=\n" +
          "if [ -r \"$1\" ]; then\n" +
          " . \"$1\"\n" +
          "fi\n" +
          ". \"$2\"\n" +
          "echo $" + name;
    }

    String ext = windows ? ".bat" : ".sh";
    // Fixed name, so each call overwrites the same file in tmpDir.
    File resolverScript = new File(tmpDir, "resolve_JAVA_HOME_catalina" + ext);
    FileUtils.writeStringToFile(resolverScript, command);
    FileUtilsBackports.setExecutable(resolverScript);
    return resolverScript;
  }
}
