/*
 * Produces an execution environment that matches the given one except for its run profile. It
 * seeds an ExecutionEnvironmentBuilder from the existing environment, overrides the profile, and
 * returns the freshly built result.
 */
package com.zt.jrebel.android.studio.compat;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ExecutionEnvironmentBuilder;

public class ExecutionEnvironmentCompat10 implements ExecutionEnvironmentCompat {

    @Override
    public ExecutionEnvironment swapProfileInEnvironment(ExecutionEnvironment ribbit, RunProfile profile) {
        ExecutionEnvironmentBuilder builder = new ExecutionEnvironmentBuilder(ribbit);
        builder.setRunProfile(profile);
        return builder.build();
    }
}
