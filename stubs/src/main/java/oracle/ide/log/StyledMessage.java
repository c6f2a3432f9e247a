package oracle.ide.log;

import javax.swing.text.AttributeSet;

/** Stand-in for JDeveloper's StyledMessage: a log line with its colours. */
public class StyledMessage {
  private final AttributeSet attributes;
  private final String message;

  public StyledMessage(AttributeSet attributes, String message) {
    this.attributes = attributes;
    this.message = message;
  }

  @Override
  public String toString() {
    return message;
  }
}
