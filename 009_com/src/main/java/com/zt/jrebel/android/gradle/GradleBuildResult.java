package com.zt.jrebel.android.gradle;

/**
 * Hides details of whether a Gradle build process succeeded or not, and possible reasons for failure
 */
public interface GradleBuildResult {

    public String getOutput();
    public boolean wasSuccess();
    /**
     * In JrGradleBuildResult this is null after a successful build.
     */
    public Throwable getFailure();
    public String[] getTasks();

}
