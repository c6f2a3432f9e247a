/*
 * Turns a licensing status into the text and severity shown in the activation panel. The checks
 * run in order: loading, then an activation status, then an error, and otherwise a valid-license
 * message.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class ActivationPanelMessage {

  private final String text;
  private final Type type;

  public ActivationPanelMessage(String text, Type type) {
    this.text = text;
    this.type = type;
  }

  public ActivationPanelMessage(LicensingStatus licensingStatus) {
    String text;
    Type type;
    if (licensingStatus.isLoading()) {
      // While loading, the status's errorMessage field supplies the progress text.
      text = licensingStatus.errorMessage.getHtml();
      type = Type.IN_PROGRESS;
    } else if (licensingStatus.hasActivationStatus()) {
      ActivationStatus status = licensingStatus.getActivationStatus();
      text = status.getMessage().getHtml();
      // A timed-out activation is shown as still in progress, not as an error; any status that is
      // not pending, timed out or confirmed counts as an error.
      if (status.isPending() || status.isTimeout()) {
        type = Type.IN_PROGRESS;
      } else if (status.isConfirmed()) {
        type = Type.SUCCESS;
      } else {
        type = Type.ERROR;
      }
    } else if (licensingStatus.hasError()) {
      text = licensingStatus.errorMessage.getHtml();
      type = Type.ERROR;
    } else {
      text = "Your license is valid";
      type = Type.SUCCESS;
    }

    this.text = text;
    this.type = type;
  }

  public String getText() {
    return text;
  }

  public Type getType() {
    return type;
  }

  public enum Type {
    ERROR,
    IN_PROGRESS,
    SUCCESS
  }
}
