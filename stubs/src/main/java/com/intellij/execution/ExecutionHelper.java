package com.intellij.execution;

import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.util.NotNullFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for IntelliJ IDEA's ExecutionHelper. */
public class ExecutionHelper {
  public static Collection<RunContentDescriptor> findRunningConsoleByTitle(Project project, NotNullFunction<String, Boolean> titleMatcher) {
    List<RunContentDescriptor> result = new ArrayList<RunContentDescriptor>();
    for (RunContentDescriptor d : ExecutionManager.getInstance(project).getContentManager().getAllDescriptors()) {
      if (titleMatcher.fun(d.getDisplayName())) result.add(d);
    }
    return result;
  }
}
