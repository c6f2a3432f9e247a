/*
 * A project component that, once the project opens, registers a task run before each compilation.
 * For every module in the compile scope that has the facet with rebel.xml generation switched on,
 * the task regenerates rebel.xml in that module's output folder. Modules without the facet are
 * skipped.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileTask;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;

import org.jetbrains.annotations.NotNull;

public class RebelXmlGenerator implements ProjectComponent {
  private Project project;

  public RebelXmlGenerator(Project project) {
    this.project = project;
  }

  public void projectOpened() {
    class RebelXmlGeneratorCompileTask implements CompileTask {
      public boolean execute(CompileContext compileContext) {
        Module[] modules = compileContext.getCompileScope().getAffectedModules();
        generate(modules);
        // The task always returns true, so generating the descriptors never stops the build.
        return true;
      }
    }

    // The task is registered with this project's compiler manager, so it runs for this project's
    // builds only.
    CompilerManager.getInstance(project).addBeforeTask(new RebelXmlGeneratorCompileTask());
  }

  private void generate(Module[] modules) {
    for (Module m : modules) {
      JRebelFacet f = JRebelFacet.getInstance(m);
      if (f == null) continue;
      if (((JRebelFacetConfiguration) f.getConfiguration()).isGenerateRebel()) {
        RebelXmlUtils.generate(this, m);
      }
    }
  }

  public void projectClosed() {
    // called when project is being closed
  }

  @NotNull
  public String getComponentName() {
    return "Rebel xml generator";
  }

  public void initComponent() {
  }

  public void disposeComponent() {
  }
}
