/*
 * Enumerates the activation choices; each constant carries a display label that the private
 * constructor sets once and getFriendlyName returns.
 */
package com.talnolio.jrebel.conf.model;

public enum ActivationType {
  SELECTION_LICENSE_FILE("License file licensing"),
  SELECTION_EVALUATION("Evaluation license"),
  SELECTION_SOCIAL("JRebel Social"),
  SELECTION_MYJREBEL("myJRebel"),
  SELECTION_LICENSE_SERVER("local license server");
  
  private String friendlyName;
  
  private ActivationType(String _friendlyName) {
    this.friendlyName = _friendlyName;
  }
  
  public String getFriendlyName() {
    return this.friendlyName;
  }
}
