/*
 * Implements FeedbackCallback with empty onStart, onError and onSuccess methods, for callers that
 * need no feedback updates.
 */
package com.talnolio.jrebel.android.studio;

public class NoOpListener implements FeedbackCallback {
  @Override
  public void onStart() {}

  @Override
  public void onError(FeedbackReport report, String reason) {}

  @Override
  public void onSuccess(FeedbackReport report) {}
}
