/*
 * Hands a feedback report to the IDE progress manager, which runs a BackgroundFeedbackTask under a
 * fixed title that the user cannot cancel. The task reports through the given callback and logs
 * through the logger this class shares via getLogger.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackgroundFeedbackSender implements FeedbackSubmitter {
  private static final Logger logger = LoggerFactory.getLogger(BackgroundFeedbackSender.class);
  private final Project project;

  public BackgroundFeedbackSender(Project project) {
    this.project = project;
  }

  @Override
  public void submit(final FeedbackReport report, final FeedbackCallback callback) {
    ProgressManager.getInstance().run(
        new BackgroundFeedbackTask(this, project, "JRebel for Android", false, callback, report)
    );
  }

  static Logger getLogger() {
    return logger;
  }
}
