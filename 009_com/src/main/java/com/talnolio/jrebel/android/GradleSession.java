/*
 * Closeable source of Gradle builds, usable in try-with-resources.
 */
package com.talnolio.jrebel.android;

public interface GradleSession extends AutoCloseable {
    GradleBuild newBuild(String... tasks);
}
