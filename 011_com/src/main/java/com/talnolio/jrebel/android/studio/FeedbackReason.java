/*
 * Why a feedback report was sent; the description is the label FeedbackArchive.send passes to the
 * feedback metrics event.
 */
package com.talnolio.jrebel.android.studio;

public enum FeedbackReason {
  FIRST_CRASH_AID("First aid notification"),
  UNEXPECTED_ERROR("Unexpected error notification"),
  UNKNOWN_ANNOTATION_PROCESSOR("Unknown annotation processor notification"),
  USER_TRIGGERED("User triggered");

  private final String description;

  FeedbackReason(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }
}
