/*
 * Two entry points, each of which runs one build and returns its result.
 */
package com.zt.jrebel.android.gradle;

public interface GradleBuilder {
    GradleBuildResult buildForlayout() throws Exception;

    GradleBuildResult buildForReloading() throws Exception;

}
