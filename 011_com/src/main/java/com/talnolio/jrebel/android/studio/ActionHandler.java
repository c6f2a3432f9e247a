/*
 * Callback run by a menu action, given the current IDE project.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;

interface ActionHandler {
  void actionPerformed(Project project);
}
