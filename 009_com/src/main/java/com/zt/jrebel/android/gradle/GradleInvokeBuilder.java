package com.zt.jrebel.android.gradle;

/**
 * Hides the Gradle tooling API's {@link org.gradle.tooling.BuildLauncher} instance in a builder
 * that is more relevant to the tasks performed by this agent.
 */
public interface GradleInvokeBuilder {

    GradleInvokeBuilder withArgs(String ...args);

    GradleInvokeBuilder withJvmArgs(String ...args);

    /**
     * Run failures are returned in the result rather than thrown.
     */
    GradleBuildResult invoke();

}
