/*
 * Immutable value holding one non-null restart type, with equality and hashing that compare only
 * that type against any RestartStarted implementation.
 */
package com.talnolio.jrebel.android.studio;

abstract class AbstractRestartStarted extends RestartStarted {

  private final RestartType type;

  AbstractRestartStarted(RestartType type) {
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
  }

  @Override
  public RestartType type() {
    return type;
  }

  @Override
  public String toString() {
    return "RestartStarted{" +
      "type=" + type +
      "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RestartStarted) {
      RestartStarted that = (RestartStarted) o;
      return this.type.equals(that.type());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For one field this gives 1000003 ^ type.hashCode(), which matches equals because equals
    // compares the type alone.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    return h$;
  }
}
