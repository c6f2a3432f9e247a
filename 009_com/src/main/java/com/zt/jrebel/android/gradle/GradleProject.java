package com.zt.jrebel.android.gradle;

import java.util.List;

/**
 * Hides the Gradle tooling API's project instance: the ability to list its tasks, to construct a
 * build builder and to close the tooling API connection afterwards
 */
public interface GradleProject extends AutoCloseable {

    List<String> getTasks();

    /**
     * Use the returned builder before close, which ends the connection the builder runs on.
     */
    GradleInvokeBuilder build(String ...tasks);

}
