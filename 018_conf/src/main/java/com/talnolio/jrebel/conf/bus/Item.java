package com.talnolio.jrebel.conf.bus;

import java.io.Serializable;

/**
 * A choice with an id (written to the settings) and a label (shown to the user).
 */
public class Item implements Comparable, Serializable {
  private static final long serialVersionUID = 1L;

  private final String id;
  private final String label;

  public Item(String id, String label) {
    this.id = id;
    this.label = label;
  }

  public String getId() {
    return id;
  }

  public String getLabel() {
    return label;
  }

  public int compareTo(Object o) {
    return label.compareToIgnoreCase(((Item) o).label);
  }

  public boolean equals(Object o) {
    return o instanceof Item && id.equals(((Item) o).id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return label;
  }
}
