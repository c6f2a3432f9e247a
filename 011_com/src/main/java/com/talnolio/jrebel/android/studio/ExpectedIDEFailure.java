package com.talnolio.jrebel.android.studio;

/**
 * An expected failure of the IDE's part, with a summary and the details shown to the user.
 */
public class ExpectedIDEFailure extends ExpectedStudioException {
  private final String summary;

  public ExpectedIDEFailure(String summary, String details) {
    super(details);
    this.summary = summary;
  }

  public String getSummary() {
    return summary;
  }

  public String getDetails() {
    return getMessage();
  }
}
