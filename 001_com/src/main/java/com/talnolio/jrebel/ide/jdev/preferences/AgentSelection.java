package com.talnolio.jrebel.ide.jdev.preferences;

/**
 * Which JRebel agent the runs use: the one embedded in the add-in, or an external jrebel.jar.
 */
public enum AgentSelection {

  GRIFFIN("embeddedJRebel"),
  OTHER("other");

  final String name;

  private AgentSelection(final String name) {
    this.name = name;
  }

  static AgentSelection toSelection(final String name) {
    for (AgentSelection t : values()) {
      if (t.name.equals(name)) {
        return t;
      }
    }
    return GRIFFIN;
  }

}
