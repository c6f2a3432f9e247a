package com.talnolio.jrebel.idea.di.mirror;

import com.talnolio.jdi.JRThreadReference;

public class JrJbThreadReference<T extends JRThreadReference> extends JrJbObjectReference<T> {

  public JrJbThreadReference(T delegate) {
    super(delegate);
  }
}
