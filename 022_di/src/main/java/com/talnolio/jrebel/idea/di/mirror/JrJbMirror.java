package com.talnolio.jrebel.idea.di.mirror;

import com.talnolio.jdi.JRMirror;

public class JrJbMirror<T extends JRMirror> {
  private final T delegate;

  public JrJbMirror(T delegate) {
    this.delegate = delegate;
  }

  protected T delegate() {
    return this.delegate;
  }
}
