/*
 * Forwards a project's Gradle build start and finish events to an IdeGradleBuildListener by
 * subscribing an adapter through GradleBuildState; setLastBuildStatusInIdeInternals does nothing.
 */
package com.zt.jrebel.android.studio.compat;

import com.android.tools.idea.gradle.project.build.BuildContext;
import com.android.tools.idea.gradle.project.build.BuildStatus;
import com.android.tools.idea.gradle.project.build.GradleBuildListener;
import com.android.tools.idea.gradle.project.build.GradleBuildState;
import com.intellij.openapi.project.Project;

public class GradleBuildListenerCompat30c3 implements GradleBuildListenerCompat {

  @Override
  public void addBuildListener(Project project, IdeGradleBuildListener listener) {
    GradleBuildState.subscribe(project, new GradleBuildListener.Adapter() {
      @Override
      public void buildStarted(BuildContext context) {
        listener.beforeBuild();
      }

      @Override
      public void buildFinished(BuildStatus status, BuildContext context) {
        listener.afterBuild();
      }
    });
  }

  @Override
  public void setLastBuildStatusInIdeInternals(Project project, boolean success) {

  }
}
