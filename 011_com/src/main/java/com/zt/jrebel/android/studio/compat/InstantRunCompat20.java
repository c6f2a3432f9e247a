/*
 * Backs the switch with the public INSTANT_RUN field of the project's
 * AndroidGradleBuildConfiguration instance. Reads therefore reflect whatever value was last
 * written to that same instance, by the setter here or by anything else.
 */
package com.zt.jrebel.android.studio.compat;

import com.android.tools.idea.gradle.compiler.AndroidGradleBuildConfiguration;
import com.intellij.openapi.project.Project;

public class InstantRunCompat20 implements InstantRunCompat {
    @Override
    public boolean isInstantRunEnabled(Project project) {
        AndroidGradleBuildConfiguration config = AndroidGradleBuildConfiguration.getInstance(project);
        return config.INSTANT_RUN;
    }

    @Override
    public void setInstantRunEnabled(Project project, boolean enabled) {
        AndroidGradleBuildConfiguration config = AndroidGradleBuildConfiguration.getInstance(project);
        config.INSTANT_RUN = enabled;
    }
}
