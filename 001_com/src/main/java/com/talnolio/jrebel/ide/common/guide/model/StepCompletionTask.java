package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * As part of marking a step complete, this instructs the model to perform actions.
 */
public class StepCompletionTask {

  /**
   * Each factory leaves exactly one of these lists empty.
   */
  private final List<Step> stepsToUnlock;
  private final List<Step> stepsToComplete;

  private StepCompletionTask(List<Step> stepsToUnlock, List<Step> stepsToComplete) {
    this.stepsToUnlock = stepsToUnlock;
    this.stepsToComplete = stepsToComplete;
  }

  /**
   * Creates a task that marks the given steps as complete.
   */
  static StepCompletionTask stepsToComplete(Step... stepsToComplete) {
    // Arrays.asList gives a fixed-size list backed by the varargs array, and the empty list is
    // immutable, so callers must not add or remove.
    return new StepCompletionTask(Collections.emptyList(), Arrays.asList(stepsToComplete) );
  }

  /**
   * Creates a task that unlocks the given steps.
   */
  public static StepCompletionTask stepsToUnlock(Step... stepsToUnlock) {
    return new StepCompletionTask(Arrays.asList(stepsToUnlock), Collections.emptyList());
  }

  List<Step> getStepsToUnlock() {
    return stepsToUnlock;
  }

  List<Step> getStepsToComplete() {
    return stepsToComplete;
  }
}
