/*
 * Finds the value a variable takes after JBoss's bin/<scriptName>.conf file, or .conf.bat on
 * Windows, has run. A small resolver script written to tmpDir runs that conf file if it is there
 * and then echoes the variable. SafeExec runs the script with the given environment, and the last
 * line of its output becomes the result. Any IOException is logged and gives none.
 */
package org.zeroturnaround.common.server.jboss;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.common.util.FileUtilsBackports;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JBossVariables {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JBossVariables.class);

  private static final String JAVA_HOME = "JAVA_HOME";

  private final File serverHome;
  private final File tmpDir;
  private final Map<String, String> env;
  private final String scriptName;

  public JBossVariables(File serverHome, String scriptName, File tmpDir, Map<String, String> env) {
    this.serverHome = serverHome;
    this.tmpDir = tmpDir;
    this.env = env;
    this.scriptName = scriptName;
  }

  /**
   * Uses the environment given to the constructor.
   */
  public Maybe<String> getJavaHome() {
    return resolveVariableFromEnv(JAVA_HOME, env);
  }

  public Maybe<String> resolveVariableFromEnv(String name, Map<String, String> env) {
    try {
      boolean windows = EnvironmentUtil.isWindows();
      String ext = windows ? ".conf.bat" : ".conf";

      // The script is written again on each call, named after the variable, for example
      // resolve_env_jboss_JAVA_HOME.sh.
      File resolverScript = makeResolverScript(name, windows);

      String confScript = new File(serverHome, "bin/" + scriptName + ext).getAbsolutePath();

      SafeExec.ExecResult result = SafeExec.execute(env, resolverScript.getAbsolutePath(), confScript);
      // An unset variable still gives some here, not none.
      return Maybe.some(result.lastLineOfOutput());
    } catch (IOException e) {
      log.error(e);
      return Maybe.none();
    }
  }

  private File makeResolverScript(String name, boolean windows) throws IOException {
    String command;
    if (windows) {
      command =
        "@echo off\n" +
          "@if exist \"%1\" call \"%1\"\n" +
          "@echo %" + name + "%";
    } else {
      // Sources the conf file only when it is readable, so the values it sets reach the echo in
      // the same shell.
      command =
        "if [ -r \"$1\" ]; then\n"
        + " . \"$1\"\n"
        + "fi\n"
        + "echo $" + name;
    }
    String ext = windows ? ".bat" : ".sh";
    File resolverScript = new File(tmpDir, "resolve_env_jboss_" + name + ext);
    FileUtils.writeStringToFile(resolverScript, command);
    // Made executable so that SafeExec can run it directly.
    FileUtilsBackports.setExecutable(resolverScript);
    return resolverScript;
  }

}
