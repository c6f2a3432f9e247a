package com.talnolio.javarebel.idea.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.execution.Executor;
import com.intellij.execution.ExecutorRegistry;
import com.intellij.execution.RunnerRegistry;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ModuleRunProfile;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.impl.DefaultJavaProgramRunner;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.idea.Main;
import com.intellij.j2ee.webSphere.applicationServer.WebSpherePersistentData;
import com.intellij.j2ee.webSphere.runDebug.configuration.WebSphereModel;
import com.intellij.javaee.appServerIntegrations.ApplicationServer;
import com.intellij.javaee.run.configuration.CommonModel;
import com.intellij.javaee.run.configuration.ServerModel;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.wm.ToolWindowId;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.notifications.NotificationServer;
import com.talnolio.javarebel.idea.plugin.runner.JRebelExecutor;
import com.talnolio.javarebel.idea.plugin.runner.JRebelRunUtils;
import com.talnolio.javarebel.idea.plugin.runner.IRebelRunnerSettings;
import com.talnolio.javarebel.idea.plugin.runner.JRebelDebugExecutor;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.List;
import javax.tools.ToolProvider;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.plugins.AgentRun;

class RunWithJRebelTest {
  private static File jar;

  @BeforeAll
  static void jrebelJar() throws Exception {
    IdeaHost.openProject("run");
    // default settings: the plug-in's embedded agent, the agent stand-in that the build puts there
    JRebelSettingsComponent.getInstance().getState().setEmbedded(true);
    jar = new File(EmbeddedJRebelPath.getRebelPath());
  }

  /** The app that Run with JRebel starts: under the agent its classes can be redefined. */
  public static void main(String[] args) throws Exception {
    byte[] bytes = RunWithJRebelTest.class.getResourceAsStream("RunWithJRebelTest.class").readAllBytes();
    System.out.println("under the agent: " + IntegrationFactory.getInstance().redefineReloadableClass(RunWithJRebelTest.class, bytes));
  }

  /** A run configuration of the given type; an application server one (CommonModel) for WebSphere. */
  static class Configuration implements RunConfiguration, ModuleRunProfile, CommonModel, ConfigurationType {
    final Project project;
    final String typeId;
    final WebSpherePersistentData server = new WebSpherePersistentData();

    Configuration(Project project, String typeId) {
      this.project = project;
      this.typeId = typeId;
    }

    public Project getProject() { return project; }
    public ConfigurationType getType() { return this; }
    public String getId() { return typeId; }
    public String getName() { return typeId; }
    public RunProfileState getState(Executor executor, ExecutionEnvironment env) { return null; }
    public ApplicationServer getApplicationServer() { return new ApplicationServer(server); }
    public ServerModel getServerModel() { return new WebSphereModel(); }
  }

  private static List<String> patch(Configuration rc, String executorId) throws Exception {
    DefaultJavaProgramRunner runner = (DefaultJavaProgramRunner) RunnerRegistry.getInstance().getRunner(executorId, rc);
    IRebelRunnerSettings data = (IRebelRunnerSettings) runner.createConfigurationData(null);
    data.setLoggingEnabled(true);
    JavaParameters parameters = new JavaParameters();
    runner.patch(parameters, new RunnerSettings<JDOMExternalizable>((JDOMExternalizable) data, rc), true);
    return parameters.getVMParametersList().getList();
  }

  @Test
  void runWithJRebelGivesTheJvmTheAgentTheLogAndTheNotificationUrl() throws Exception {
    Project project = IdeaHost.openProject("run");
    int port = project.getComponent(NotificationServer.class).getPort();
    for (int i = 0; i < 50 && port == 0; i++, Thread.sleep(100)) port = project.getComponent(NotificationServer.class).getPort();
    JRebelIntegration.getInstance().refresh();
    assertTrue(JRebelIntegration.getInstance().getJRebel() != null && JRebelRunUtils.isRebelConfigured());
    List<String> vm = patch(new Configuration(project, "Application"), JRebelExecutor.EXECUTOR_ID);
    assertEquals("-javaagent:" + jar.getPath(), vm.get(0));
    assertEquals(List.of("under the agent: true"), AgentRun.run(RunWithJRebelTest.class, vm.get(0)));
    assertTrue(vm.contains("-Drebel.log=true"), vm.toString());
    assertTrue(vm.contains("-Drebel.notification.url=http://localhost:" + port), vm.toString());
    vm = patch(new Configuration(project, "Application"), JRebelDebugExecutor.EXECUTOR_ID);
    assertTrue(vm.get(1).startsWith("-agentlib:jdwp=") && vm.contains("-Drebel.debugger_integration=true"), vm.toString());
  }

  /**
   * Clicks Debug with the executor on a new project whose app calls demo.Later after a second (so Later loads after the
   * debugger attaches) and waits for the debugger's stop at the breakpoint; @return the debugger's log.
   */
  private static String debugClick(String executorId, String breakpoint) throws Exception {
    Project project = IdeaHost.openProject("debug");
    File app = new File(project.getBasePath(), "debug/src/main/java/demo/App.java");
    app.getParentFile().mkdirs();
    Files.writeString(app.toPath(), "package demo;\npublic class App {\n  public static void main(String[] args) throws Exception {\n"
        + "    for (int i = 0; i < 100; i++) {\n      Thread.sleep(i < 20 ? 50 : Later.tick(i));\n    }\n  }\n}\n"
        + "class Later {\n  static int tick(int i) {\n    return 50;\n  }\n}\n");
    ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", project.getBasePath() + "/out/production/debug", app.getPath());
    StringWriter log = new StringWriter();
    WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
    org.apache.log4j.Logger.getLogger("#com.intellij.debugger.impl.GenericDebuggerRunner").addAppender(appender);
    System.setProperty("idea.breakpoint", breakpoint);
    try {
      Main.run(ExecutorRegistry.getInstance().getExecutorById(executorId), project, ModuleManager.getInstance(project).getModules()[0]);
      for (int i = 0; i < 100 && !log.toString().contains("Stopped at breakpoint " + breakpoint); i++) Thread.sleep(100);
    } finally {
      System.clearProperty("idea.breakpoint");
      org.apache.log4j.Logger.getLogger("#com.intellij.debugger.impl.GenericDebuggerRunner").removeAppender(appender);
    }
    return log.toString();
  }

  @Test
  void debugWithJRebelClickStopsAtABreakpointThroughTheWrapper() throws Exception {
    String log = debugClick(JRebelDebugExecutor.EXECUTOR_ID, "demo.Later:11");
    assertTrue(log.contains("attached through com.talnolio.jdi.JRVirtualMachine"), log);
    assertTrue(log.contains("Stopped at breakpoint demo.Later:11 in thread main: {i in demo.Later.tick(int)@demo.Later:11="), log);
  }

  @Test
  void debugClickOfAnAppWithoutJRebelStopsAtItsBreakpointWithThePluginStarted() throws Exception {
    String log = debugClick(DefaultDebugExecutor.EXECUTOR_ID, "demo.App:5");
    // the plug-in's manager returns the JDK's VM of an app without JRebel: its events go to the debugger
    assertTrue(log.contains("attached through com.sun.tools.jdi.VirtualMachineImpl"), log);
    assertTrue(log.contains("Stopped at breakpoint demo.App:5 in thread main"), log);
  }

  @Test
  void webSphereGetsTheAgentOnTheBootClassPath() throws Exception {
    Configuration rc = new Configuration(IdeaHost.openProject("was"), "WebSphereRunConfigurationType");
    File home = Files.createTempDirectory("was").toFile();
    new File(home, "properties/version").mkdirs();
    Files.write(new File(home, "properties/version/WAS.product").toPath(), "<product><version>7.0.0.11</version></product>".getBytes());
    rc.server.WEBSPHERE_APPSERVER_HOME = home.getPath();
    List<String> vm = patch(rc, JRebelExecutor.EXECUTOR_ID);
    String bootstrap = new File(jar.getParentFile(), "jrebel-bootstrap.jar").getAbsolutePath();
    assertEquals(List.of("-Xshareclasses:none", "-Xbootclasspath/p:" + bootstrap + File.pathSeparator + jar.getPath(), "-noverify"), vm.subList(0, 3));
  }

  @Test
  void consoleFilterShowsABalloonWhenClassesCouldNotBeReloaded() throws Exception {
    ConsoleView console = new ConsoleView();
    JRebelRunUtils.attachConsoleFilter(IdeaHost.openProject("console"), new RunContentDescriptor(console, null, "console"), ToolWindowId.RUN);
    console.print("JRebel: ERROR Class 'Foo' could not be reloaded!");
    assertTrue(IdeaHost.balloonShown("some classes could not be reloaded"));
  }
}
