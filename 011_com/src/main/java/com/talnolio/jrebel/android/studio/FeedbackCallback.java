package com.talnolio.jrebel.android.studio;

/**
 * BackgroundFeedbackTask calls these on the Swing event thread, always starting with onStart.
 */
public interface FeedbackCallback {
  /**
   * Called when sending feedback starts.
   */
  void onStart();

  /**
   * Called when sending feedback fails.
   *
   * @param feedback Feedback sent
   * @param message Failure message
   */
  void onError(FeedbackReport feedback, String message);

  /**
   * Called when sending feedback finishes.
   *
   * @param feedback Feedback sent
   */
  void onSuccess(FeedbackReport feedback);
}
