/*
 * Reports instant run as always disabled and ignores any attempt to change it.
 */
package com.zt.jrebel.android.studio.compat;

import com.intellij.openapi.project.Project;

public class InstantRunCompat10 implements InstantRunCompat {
    @Override
    public boolean isInstantRunEnabled(Project project) {
        return false;
    }

    @Override
    public void setInstantRunEnabled(Project project, boolean enabled) {
    }
}
