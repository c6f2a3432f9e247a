/*
 * Maps each trial notification link to the handler it triggers. TrialExtensionRouter indexes the
 * constants by their link URL and calls run with the project and the clicked URL, query parameters
 * included.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.project.Project;

import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;

public enum TrialExtensionAction {
  START_TRIAL_FROM_FREE(NotificationLink.TRIAL_AVAILABLE_START_TRIAL, TrialExtensionAction::startTrialFromFree),
  START_TRIAL_FROM_RESET(NotificationLink.TRIAL_RESET_START_TRIAL, TrialExtensionAction::startTrialFromReset),
  LEARN_MORE_LINK(NotificationLink.TRIAL_EXTENSION_LEARN_MORE, TrialExtensionAction::learnMore);

  private final NotificationLink key;
  private final BiConsumer<Project, JRebelUrl> action;

  TrialExtensionAction(NotificationLink key, BiConsumer<Project, JRebelUrl> action) {
    this.key = key;
    this.action = action;
  }

  public NotificationLink getKey() {
    return key;
  }

  public void run(Project project, JRebelUrl jrebelUrl) {
    action.accept(project, jrebelUrl);
  }

  /**
   * Both start-trial handlers open the same wizard, with a DialogKind naming the notice that was
   * clicked.
   */
  private static void startTrialFromFree(Project project, JRebelUrl jRebelUrl) {
    new WizardDialog(project, DialogKind.FREE_TRIAL_NOTIFICATION).show();
  }

  private static void startTrialFromReset(Project project, JRebelUrl jRebelUrl) {
    new WizardDialog(project, DialogKind.TRIAL_RESET_NOTIFICATION).show();
  }

  private static void learnMore(Project project, JRebelUrl jRebelUrl) {
    // The utm query parameter must be non-empty. A link carrying utm opens the trial page built
    // from that value; a link without it throws IllegalStateException back through the router.
    String utm = (String) jRebelUrl.getQueryParams().get("utm");
    if (StringUtils.isEmpty(utm)) {
      throw new IllegalStateException("Trial extension learn more links need utm tags");
    }
    BrowserUtil.browse(Messages.UrlMessages.trialUrl(utm));
  }
}
