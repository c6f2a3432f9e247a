package com.intellij.openapi.ui.popup;

/** Stand-in for IntelliJ IDEA's LightweightWindowEvent. */
public class LightweightWindowEvent {
  private final Balloon balloon;

  public LightweightWindowEvent(Balloon balloon) {
    this.balloon = balloon;
  }

  public Balloon asBalloon() {
    return balloon;
  }
}
