package com.intellij.idea;

import com.android.tools.idea.run.AndroidRunConfiguration;
import com.intellij.execution.Executor;
import com.intellij.execution.ExecutorRegistry;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.RunnerRegistry;
import com.intellij.execution.application.ApplicationConfiguration;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.impl.DefaultJavaProgramRunner;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.wm.WindowManager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import org.jetbrains.android.facet.AndroidFacet;

/**
 * Stand-in for IntelliJ IDEA's start (IDEA can't be had): loads the plug-ins (each META-INF/plugin.xml on the class
 * path), creates their application components, opens the project directory given and performs the actions named after
 * it, on the project's first module or on MODULE given as ACTION_ID:MODULE; an executor's id (EXECUTOR_ID[:MODULE]) clicks
 * Run / Debug with it on the module's run configuration. With a display, the project's frame stays open (balloons show
 * there) until it is closed; headless, the project is closed at once. Settings are kept in the directory of the
 * idea.config.path property.
 * <pre>java ... com.intellij.idea.Main PROJECT_DIR [ACTION_ID[:MODULE] | EXECUTOR_ID[:MODULE] ...]</pre>
 */
public class Main {
  public static void main(String[] args) throws Exception {
    final Application application = start();
    final Project project = ProjectManager.getInstance().loadAndOpenProject(args[0]);
    for (int i = 1; i < args.length; i++) {
      String[] action = args[i].split(":", 2);
      Module module = null;
      for (Module m : ModuleManager.getInstance(project).getModules()) {
        if (module == null && action.length == 1 || action.length > 1 && m.getName().equals(action[1])) module = m;
      }
      Executor executor = ExecutorRegistry.getInstance().getExecutorById(action[0]);
      if (executor != null) {
        run(executor, project, module);
        System.out.println(executor.getActionName() + ": performed");
        continue;
      }
      Presentation p = perform(action[0], project, module);
      System.out.println(p.getText() + (p.isVisible() && p.isEnabled() ? ": performed" : ": not available here"));
    }
    JFrame frame = WindowManager.getInstance().getFrame(project);
    if (frame == null) {
      exit(application, project);
    } else {
      frame.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
          exit(application, project);
        }
      });
      frame.setVisible(true);
    }
  }

  private static void exit(Application application, Project project) {
    ProjectManager.getInstance().closeProject(project);
    application.dispose();
    System.exit(0);
  }

  /** Creates the application and the plug-ins' application components (once). */
  public static synchronized Application start() {
    if (ApplicationManager.getApplication() != null) return ApplicationManager.getApplication();
    Application application = new Application();
    ApplicationManager.setApplication(application);
    List<String> components = new ArrayList<String>();
    for (IdeaPluginDescriptor d : PluginManager.getPlugins()) components.addAll(d.getApplicationComponents());
    application.registerComponents(components);
    return application;
  }

  /**
   * The host's part of a Run / Debug click with the executor: the module's run configuration (Android Studio's Android
   * one for an Android module, else an Application one of its main class), the executor's runner from plugin.xml, the
   * state, runner.execute (Android Studio's IDEA 2016 entry for an Android configuration, else IDEA 11's).
   */
  public static void run(Executor executor, Project project, Module module) throws Exception {
    boolean android = AndroidFacet.getInstance(module) != null;
    RunConfiguration configuration = android ? new AndroidRunConfiguration(project, module) : new ApplicationConfiguration(module);
    ProgramRunner runner = RunnerRegistry.getInstance().getRunner(executor.getId(), configuration);
    if (runner == null) throw new IllegalStateException("No runner for " + configuration.getName() + " with " + executor.getId());
    if (android) {
      RunnerAndConfigurationSettings settings = new RunnerAndConfigurationSettings(configuration);
      RunManager.getInstance(project).addConfiguration(settings);
      RunManager.getInstance(project).setSelectedConfiguration(settings); // running a configuration selects it
      ((DefaultJavaProgramRunner) runner).execute(new ExecutionEnvironment(executor, runner, settings, project));
    } else {
      runner.execute(executor, new ExecutionEnvironment(configuration, project,
          new RunnerSettings<JDOMExternalizable>(runner.createConfigurationData(null), configuration), null), null);
    }
  }

  /** Updates the action of the given id in the context of the project and module, and performs it when it is available. */
  public static Presentation perform(String actionId, final Project project, final Module module) {
    AnAction action = ActionManager.getInstance().getAction(actionId);
    if (action == null) throw new IllegalArgumentException("No action " + actionId);
    AnActionEvent event = new AnActionEvent(dataId -> DataKeys.PROJECT.getName().equals(dataId) ? project
        : DataKeys.MODULE.getName().equals(dataId) ? module : null, action.getTemplatePresentation().clone());
    action.update(event);
    if (event.getPresentation().isVisible() && event.getPresentation().isEnabled()) action.actionPerformed(event);
    return event.getPresentation();
  }
}
