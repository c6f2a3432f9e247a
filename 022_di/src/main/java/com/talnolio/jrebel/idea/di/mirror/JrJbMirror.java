package com.talnolio.jrebel.idea.di.mirror;

import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRWrapper;

/**
 * Base for the JrJb classes: it holds the JR delegate, and subclasses narrow underlying() by
 * casting.
 */
public class JrJbMirror<T extends JRMirror> {
  private final T delegate;

  public JrJbMirror(T delegate) {
    this.delegate = delegate;
  }

  protected T delegate() {
    return this.delegate;
  }

  /**
   * @return the mirror of JetBrains' JDI that the wrapper stands for
   */
  protected Object underlying() {
    return JRWrapper.unwrap((Object) this.delegate);
  }
}
