/*
 * Prepares a JVM launch for the reloading agent: patch rewrites the VM parameter list,
 * fixBeforeExec changes files on disk before the process starts, and checkConfig validates the
 * setup. Most decisions depend on the run configuration's type id, tested by testConfigType, and
 * on server versions read from the server models. Configurations for which needsBootstrap holds
 * get a bootstrap jar and the agent jar prepended to the boot classpath instead of a -javaagent
 * flag. fixBeforeExec creates that bootstrap by running the agent jar with the server's java. An
 * agent jar whose path contains a space is copied to a temporary directory first.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.ExecutorRegistry;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.j2ee.webSphere.applicationServer.WebSpherePersistentData;
import com.intellij.j2ee.webSphere.configuration.WebSphereVersion;
import com.intellij.j2ee.webSphere.configuration.WebSphereVersionUtil;
import com.intellij.j2ee.webSphere.runDebug.configuration.WebSphereModel;
import com.intellij.javaee.appServerIntegrations.ApplicationServer;
import com.intellij.javaee.run.configuration.CommonModel;
import com.intellij.javaee.weblogic.runDebug.configuration.WeblogicModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.wm.ToolWindowManager;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.notifications.NotificationServer;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;
import com.talnolio.javarebel.idea.plugin.settings.LicenseServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class JRebelRunUtils {

  /**
   * Fallback directories for fixJRebelPath, used when java.io.tmpdir itself contains a space; one
   * of them is chosen by os.name.
   */
  public static final String WIN_TMP = "C:\\Temp";
  public static final String UNIX_TMP = "/tmp";

  /**
   * Requires the run profile to be a RunConfiguration and the runner data to be an
   * IRebelRunnerSettings. Each addAt(0, ...) pushes earlier insertions right, so in bootstrap mode
   * the final order is -Xshareclasses:none (if added), -Xbootclasspath/p:..., -noverify, then the
   * default parameters. All other flags are appended at the end.
   */
  public static void patch(JavaParameters javaParameters, RunnerSettings runnerSettings) throws ExecutionException {
    Project project = ((RunConfiguration)runnerSettings.getRunProfile()).getProject();
    if(project == null) return;
    RunConfiguration rc = (RunConfiguration)runnerSettings.getRunProfile();

    ParametersList parameters = javaParameters.getVMParametersList();
    if (needsBootstrap(runnerSettings)) {
      String separator = System.getProperty("path.separator");
      parameters.addAt(0, "-noverify");
      // The bootstrap jar comes before the agent jar, joined by the platform separator, e.g.
      // boot.jar:agent.jar on Unix or boot.jar;agent.jar on Windows.
      parameters.addAt(0, "-Xbootclasspath/p:" + getBootstrapPath(runnerSettings) + separator + fixJRebelPath());
      // Same condition under which checkConfig warns about, and fixBeforeExec writes,
      // -Xshareclasses:none in server.xml.
      if (isWebSphere(rc) && isWasAtLeast61(rc)) {
        parameters.addAt(0, "-Xshareclasses:none");
      }
    }
    else {
      parameters.addAt(0, "-javaagent:" + fixJRebelPath());
    }
    IRebelRunnerSettings jrs = (IRebelRunnerSettings)runnerSettings.getData();
    if (jrs.isLoggingEnabled()) {
      parameters.add("-Drebel.log=true");
    }
    if ((jrs instanceof JRebelDebugSettings)) {
      parameters.add("-Drebel.debugger_integration=true");
    }
    // The notification URL is passed only when the component exists and reports a nonzero port; a
    // port of 0 adds nothing.
    NotificationServer notifications = (NotificationServer)project.getComponent(NotificationServer.class);
    if (notifications != null) {
      int port = notifications.getPort();
      if (port != 0) {
        parameters.add("-Drebel.notification.url=http://localhost:" + port);
      }
    }
    parameters.addAll(LicenseServerUtils.proxyArgs());
    // User arguments are split by ParametersList.addParametersString into separate entries and
    // appended after every built-in flag.
    if (jrs.getJrebelArgs() != null) {
      ParametersList jp = new ParametersList();
      jp.addParametersString(jrs.getJrebelArgs());
      parameters.addAll(jp.getArray());
    }

    // These runs also get the agent through the environment, in addition to the VM parameters
    // above.
    if (isGlassfish(rc)) {
      patchGlassfishParameters(javaParameters, jrs);
    }
  }

  /**
   * Builds a second set of flags (agent, logging and user args) and stores it as one string in
   * _JAVA_OPTIONS, which JVMs read from their environment, so JVMs started with this environment
   * also load the agent. Any earlier _JAVA_OPTIONS value is replaced. The debugger and
   * notification flags added by patch are not included.
   */
  private static void patchGlassfishParameters(JavaParameters javaParameters, IRebelRunnerSettings jrs) {
    // Creates the environment map when none exists so the put below has a target.
    if (javaParameters.getEnv() == null) {
      javaParameters.setEnv(new HashMap<String, String>());
    }

    ParametersList pl = new ParametersList();
    pl.add("-javaagent:" + fixJRebelPath());
    if (jrs.isLoggingEnabled()) {
      pl.add("-Drebel.log=true");
    }

    if (jrs.getJrebelArgs() != null) {
      ParametersList jp = new ParametersList();
      jp.addParametersString(jrs.getJrebelArgs());
      pl.addAll(jp.getArray());
    }

    javaParameters.getEnv().put("_JAVA_OPTIONS", pl.getParametersString());
  }

  /**
   * Returns the configured agent path unchanged if it has no space. Otherwise it copies the jar
   * into a temporary directory and returns the copy's absolute path. Example: C:\My Tools\a.jar on
   * a Windows machine whose tmpdir also has a space becomes C:\Temp\a.jar. On any failure it
   * prints the stack trace and returns the original path. patch calls it on every launch, so the
   * copy is rewritten each time.
   */
  private static String fixJRebelPath() {
    String rebelPath = JRebelSettingsComponent.getInstance().getRebelPath();
    if (!rebelPath.contains(" ")) {
      return rebelPath;
    }
    String tmpDirPath = System.getProperty("java.io.tmpdir");
    if (tmpDirPath.contains(" ")) {
      String os = System.getProperty("os.name");
      tmpDirPath = os.toLowerCase().contains("windows")
          ? WIN_TMP
          : UNIX_TMP;
    }

    try {
      File tmpDir = new File(tmpDirPath);
      if (!tmpDir.exists()) {
        tmpDir.mkdirs();
      }
      return copyFile(rebelPath, tmpDirPath);
    } catch (Exception e) {
      e.printStackTrace();
      return rebelPath;
    }
  }

  /**
   * Copies the file at from into directory to under the same file name, replacing any existing
   * file, and returns the destination's absolute path. The four checks throw IOException with a
   * specific message before any stream is opened; fixJRebelPath catches them.
   */
  private static String copyFile(String from, String to) throws Exception {
    File fromFile = new File(from);
    File toFile = new File(to, fromFile.getName());

    if (!fromFile.exists()) {
      throw new IOException("File not found: " + from);
    }
    if (!fromFile.isFile()) {
      throw new IOException("Can't copy directories: " + from);
    }
    if (!fromFile.canRead()) {
      throw new IOException("Can't read file: " + from);
    }
    if (!new File(to).canWrite()) {
      throw new IOException("Can't write to: " + to);
    }

    FileInputStream fis = new FileInputStream(fromFile);
    FileOutputStream fos = new FileOutputStream(toFile);
    byte[] buffer = new byte[4096];
    int bytesRead;
    while ((bytesRead = fis.read(buffer)) != -1) {
      fos.write(buffer, 0, bytesRead);
    }
    fis.close();
    fos.close();
    return toFile.getAbsolutePath();
  }

  /**
   * True only when a non-blank agent path is set and something exists at it. canRun and
   * checkConfig both gate on this.
   */
  public static boolean isRebelConfigured() {
    String rebelPath = JRebelSettingsComponent.getInstance().getRebelPath();
    if (rebelPath == null || "".equals(rebelPath.trim())) {
      return false;
    }
    if (!new File(rebelPath).exists()) {
      return false;
    }
    return true;
  }

  /**
   * Validates the agent path first. For isWebSphere servers at 6.1 or later it then always ends in
   * the warning thrown by checkWas.
   */
  public static void checkConfig(RunnerSettings settings) throws RuntimeConfigurationException {
    RunConfiguration rc = (RunConfiguration)settings.getRunProfile();
    checkConfig();
    if (isWebSphere(rc) && isWasAtLeast61(rc)) {
      checkWas(settings);
    }
  }

  private static void checkConfig() throws RuntimeConfigurationException {
    if (!isRebelConfigured()) {
      String javaRebelPath = JRebelSettingsComponent.getInstance().getRebelPath();
      throw new RuntimeConfigurationException("JRebel was not found from \"" + javaRebelPath + "\"");
    }
  }

  public static Executor getExecutor(final String id) {
    return ExecutorRegistry.getInstance().getExecutorById(id);
  }

  /**
   * Adds a filter that sees every console line. A trimmed line ending with the reload-failure text
   * raises an error balloon on the given tool window. Returning null leaves the line without links
   * or highlighting. Does nothing when there is no descriptor or its console is not a ConsoleView.
   */
  public static void attachConsoleFilter(final Project project, RunContentDescriptor rd, final String toolWindowId) {
    if (rd == null) return;
    ExecutionConsole ec = rd.getExecutionConsole();
    if (ec instanceof ConsoleView) {
      ((ConsoleView)ec).addMessageFilter(new Filter() {
        public Filter.Result applyFilter(String line, int entireLength) {
          if (line != null) {
            line = line.trim();
            if (line.endsWith("could not be reloaded!")) {
              ToolWindowManager.getInstance(project).notifyByBalloon(toolWindowId, MessageType.ERROR,
                  "JRebel: some classes could not be reloaded!");
            }
          }
          return null;
        }
      });
    }
  }

  /**
   * Runs before the process starts, and only for needsBootstrap configurations. For isWebSphere it
   * first adds -Xshareclasses:none to server.xml (6.1 or later) and takes the server's own java.
   * For isWeblogic before version 9 it takes the project JDK's java. With a java path it
   * regenerates the bootstrap. Failures are only logged, so the launch still goes ahead.
   */
  public static void fixBeforeExec(final RunnerSettings settings) {
    try {
      if (needsBootstrap(settings)) {
        RunConfiguration rc = (RunConfiguration)settings.getRunProfile();

        String javaPath = null;

        if (isWebSphere(rc)) {
          final WebSphereModel webSphereModel = getWebSphereModel(rc);
          if (isWasAtLeast61(rc)) {
            fixWasSharedClasses(webSphereModel);
          }
          javaPath = getWasJavaPath(webSphereModel);
        }

        // Cannot overlap with the branch above, because each branch tests a different type id.
        if (isWeblogic(rc) && !isWeblogicAtLeast9(rc)) {
          final WeblogicModel weblogicModel = getWeblogicModel(rc);
          javaPath = getWeblogicJavaPath(weblogicModel, ((RunConfiguration)settings.getRunProfile()).getProject());
        }

        if (javaPath != null) {
          genBootstrap(javaPath, JRebelSettingsComponent.getInstance().getRebelPath());
        }
      }
    }
    catch (Exception ignore) {
      RebelLog.error(ignore);
    }
  }

  /**
   * Runs java -jar on the agent jar with stderr merged into stdout. It drains and discards the
   * output until EOF, then waits for the exit code. A nonzero code or an interrupt becomes an
   * IOException.
   */
  private static void genBootstrap(String javaExecutable, String rebelPath) throws IOException {
    Process process = new ProcessBuilder(javaExecutable, "-jar", rebelPath).redirectErrorStream(true).start();
    InputStream out = process.getInputStream();
    byte[] buffer = new byte[4096];
    while (out.read(buffer) != -1) {
      // consume output so the process does not block
    }
    out.close();
    try {
      int exitCode = process.waitFor();
      if (exitCode != 0) {
        throw new IOException("Bootstrap generation failed with exit code " + exitCode);
      }
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag before converting the interrupt to IOException, so callers can
      // still see it.
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while generating bootstrap");
    }
  }

  /**
   * Always throws a RuntimeConfigurationWarning, whether or not server.xml already has the flag.
   * The quick fix is attached only when server.xml is writable.
   */
  private static void checkWas(RunnerSettings settings) throws RuntimeConfigurationException {
    RunConfiguration rc = (RunConfiguration)settings.getRunProfile();

    final WebSphereModel webSphereModel = getWebSphereModel(rc);
    final File file = getWasServerXml(webSphereModel);

    RuntimeConfigurationException warning =
        new RuntimeConfigurationWarning("Server jvm arguments must contain -Xshareclasses:none");

    if (file.canWrite()) {
      warning.setQuickFix(new Runnable() {
        public void run() {
          try {
            fixWasSharedClasses(webSphereModel);
          }
          catch (Exception ignore) {
            RebelLog.error(ignore);
          }
        }
      });
    }

    throw warning;
  }

  /**
   * Appends -Xshareclasses:none to the genericJvmArguments attribute of
   * processDefinitions/jvmEntries unless it is already there. A missing attribute counts as empty
   * and gives " -Xshareclasses:none". The document is written to a temp file in the same
   * directory, then the original is deleted and the temp file renamed onto it. This rewrite
   * happens even when the attribute was unchanged.
   */
  private static void fixWasSharedClasses(WebSphereModel webSphereModel) throws JDOMException, IOException {
    File file = getWasServerXml(webSphereModel);
    Document doc = JDOMUtil.loadDocument(file);

    Element el = doc.getRootElement().getChild("processDefinitions").getChild("jvmEntries");
    String genericJvmArguments = StringUtils.defaultString(el.getAttributeValue("genericJvmArguments"));
    if (!genericJvmArguments.contains("-Xshareclasses:none")) {
      el.setAttribute("genericJvmArguments", genericJvmArguments + " -Xshareclasses:none");
    }

    File tmp = File.createTempFile(file.getName(), null, file.getParentFile());
    JDOMUtil.writeDocument(doc, tmp, "\n");
    file.delete();
    tmp.renameTo(file);
  }

  /**
   * Builds PROFILE_PATH/config/cells/CELL_NAME/nodes/NODE_NAME/servers/SERVER_NAME/server.xml from
   * the model fields.
   */
  private static File getWasServerXml(WebSphereModel webSphereModel) {
    File f = new File(webSphereModel.PROFILE_PATH, "config/cells");
    f = new File(f, webSphereModel.CELL_NAME);
    f = new File(f, "nodes");
    f = new File(f, webSphereModel.NODE_NAME);
    f = new File(f, "servers");
    f = new File(f, webSphereModel.SERVER_NAME);
    return new File(f, "server.xml");
  }

  /**
   * getAbsolutePath keeps the .. segments: PROFILE_PATH /opt/x/profiles/p1 gives
   * /opt/x/profiles/p1/../../java/bin/java, which names /opt/x/java/bin/java.
   */
  private static String getWasJavaPath(WebSphereModel webSphereModel) {
    File f = new File(webSphereModel.PROFILE_PATH, "../../java/bin/java");
    return f.getAbsolutePath();
  }


  private static boolean isGlassfish(RunConfiguration rc) {
    return testConfigType(rc, "GlassfishConfiguration");
  }

  public static boolean isWebSphere(RunConfiguration rc) {
    return testConfigType(rc, "WebSphereRunConfigurationType");
  }

  public static boolean isWeblogic(RunConfiguration rc) {
    return testConfigType(rc, "WebLogic Instance");
  }

  /**
   * Requires rc to be a CommonModel whose server data is WebSpherePersistentData. Returns false
   * when no application server is set. Otherwise it reads the version from the server home: a
   * version that cannot be determined counts as 6.1 or later, as does one reporting
   * isUseIbmAlgorithm.
   */
  private static boolean isWasAtLeast61(RunConfiguration rc) {
    CommonModel cm = (CommonModel)rc;
    ApplicationServer applicationServer = cm.getApplicationServer();
    if (applicationServer == null) return false;
    String serverHome = ((WebSpherePersistentData)applicationServer.getPersistentData()).WEBSPHERE_APPSERVER_HOME;
    WebSphereVersion version = WebSphereVersionUtil.createVersion(new File(serverHome));
    return version == null || version.isUseIbmAlgorithm();
  }

  private static boolean isWeblogicAtLeast9(RunConfiguration rc) {
    WeblogicModel model = getWeblogicModel(rc);
    return model.isVersion9OrLater();
  }

  /**
   * Exact, case-sensitive match on the configuration type's id; isGlassfish, isWebSphere and
   * isWeblogic differ only in the id string.
   */
  private static boolean testConfigType(RunConfiguration rc, String typeId) {
    return typeId.equals(rc.getType().getId());
  }

  private static WebSphereModel getWebSphereModel(RunConfiguration rc) {
    return (WebSphereModel)((CommonModel)rc).getServerModel();
  }

  private static WeblogicModel getWeblogicModel(RunConfiguration rc) {
    return  (WeblogicModel)((CommonModel)rc).getServerModel();
  }

  /**
   * True when the run profile is a RunConfiguration that the overload below accepts.
   */
  private static boolean needsBootstrap(RunnerSettings rs) {
    boolean isRunConfiguration = rs.getRunProfile() instanceof RunConfiguration;
    boolean needsBootstrap = needsBootstrap((RunConfiguration)rs.getRunProfile());
    return isRunConfiguration && needsBootstrap;
  }

  /**
   * Bootstrap mode covers every isWebSphere configuration and isWeblogic ones before version 9.
   * patch and fixBeforeExec both branch on this.
   */
  public static boolean needsBootstrap(RunConfiguration runConfiguration) {
    return isWebSphere(runConfiguration) || (isWeblogic(runConfiguration) && !isWeblogicAtLeast9(runConfiguration));
  }
  
  /**
   * A custom path is used only when defaults are off and the path is not blank; otherwise the jar
   * next to the agent jar is used.
   */
  private static String getBootstrapPath(RunnerSettings runnerSettings) {
    IRebelRunnerSettings jrs = (IRebelRunnerSettings)runnerSettings.getData();
    if (!jrs.isUseBootstrapDefaults() && !StringUtils.isBlank(jrs.getBootstrapPath())) {
      return jrs.getBootstrapPath();
    } else {
      return getBootstrapDefaultPath();
    }
  }
  
  /**
   * Places jrebel-bootstrap.jar in the agent jar's directory and turns backslashes into slashes,
   * e.g. C:\r\a.jar gives C:/r/jrebel-bootstrap.jar.
   */
  private static String getBootstrapDefaultPath() {
    File f = new File(JRebelSettingsComponent.getInstance().getRebelPath()).getParentFile();
    f = new File(f, "jrebel-bootstrap.jar");
    return f.getAbsolutePath().replace('\\', '/');
  }
  
  /**
   * Returns the project JDK's java binary, or null when it cannot be found.
   */
  private static String getWeblogicJavaPath(WeblogicModel weblogicModel, Project project) {
    return getProjectJavaPath(project);
  }
  
  /**
   * A null result, from a missing JDK or home path, makes fixBeforeExec skip bootstrap generation.
   */
  private static String getProjectJavaPath(Project project) {
    Sdk projectJdk = ProjectRootManager.getInstance(project).getProjectJdk();
    if (projectJdk == null) {
      return null;
    }
    String javaHome = FileUtil.toSystemDependentName(projectJdk.getHomePath());
    if (javaHome == null) {
      return null;
    }
    return new File(javaHome, "bin/java").getAbsolutePath();
  }
}
