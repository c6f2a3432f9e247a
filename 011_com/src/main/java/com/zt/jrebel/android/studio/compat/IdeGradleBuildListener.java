/*
 * Callbacks invoked when an IDE Gradle build starts and when it finishes.
 */
package com.zt.jrebel.android.studio.compat;

public interface IdeGradleBuildListener {

  void beforeBuild();

  void afterBuild();
}
