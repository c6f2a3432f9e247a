/*
 * Each call opens a new tooling connection that the caller must close.
 */
package com.zt.jrebel.android.gradle;

import java.nio.file.Path;

public class Gradle {

    public static GradleProject obtainProject(Path javaHome, Path moduleRoot) {
        return new JrGradleProjectImpl(javaHome, moduleRoot);
    }

}
