package com.talnolio.jrebel.android.studio;

/**
 * With BackgroundFeedbackSender, submit returns before sending finishes and results arrive through
 * the callback.
 */
public interface FeedbackSubmitter {
  /**
   * Submit {@link FeedbackReport}.
   *
   * @param feedback Feedback report value
   * @param callback Feedback callback
   */
  void submit(FeedbackReport feedback, FeedbackCallback callback);
}
