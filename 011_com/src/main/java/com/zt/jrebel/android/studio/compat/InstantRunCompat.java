package com.zt.jrebel.android.studio.compat;

import com.intellij.openapi.project.Project;

/**
 * Reads and writes a per-project on/off switch for instant run.
 */
public interface InstantRunCompat {
    boolean isInstantRunEnabled(Project project);
    void setInstantRunEnabled(Project project, boolean enabled);
}
