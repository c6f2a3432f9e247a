package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

/** Stand-in for IntelliJ IDEA's IdeFrame: a project's window. */
public interface IdeFrame {
  Project getProject();
}
