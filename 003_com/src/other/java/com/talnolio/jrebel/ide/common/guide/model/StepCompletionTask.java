/*
 * Describes what completing a guide step triggers: the steps to unlock and the steps to mark done
 * as well. GuideModel.updateStateImpl reads both lists when a step becomes DONE. Each factory
 * fills one list and leaves the other empty. The lists come from Arrays.asList or emptyList, so
 * neither can grow or shrink.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class StepCompletionTask {
  private final List<GuideModel.Step> stepsToUnlock;
  private final List<GuideModel.Step> stepsToComplete;

  private StepCompletionTask(List<GuideModel.Step> stepsToUnlock, List<GuideModel.Step> stepsToComplete) {
    this.stepsToUnlock = stepsToUnlock;
    this.stepsToComplete = stepsToComplete;
  }

  static StepCompletionTask stepsToComplete(GuideModel.Step ... stepsToComplete) {
    return new StepCompletionTask(Collections.emptyList(), Arrays.asList(stepsToComplete));
  }

  static StepCompletionTask stepsToUnlock(GuideModel.Step ... stepsToUnlock) {
    return new StepCompletionTask(Arrays.asList(stepsToUnlock), Collections.emptyList());
  }

  List<GuideModel.Step> getStepsToUnlock() {
    return stepsToUnlock;
  }

  List<GuideModel.Step> getStepsToComplete() {
    return stepsToComplete;
  }
}
