package com.talnolio.jrebel.idea.di.mirror;

import com.talnolio.jdi.JRReferenceType;

public class JrJbReferenceType<T extends JRReferenceType> extends JrJbMirror<T> {

  public JrJbReferenceType(T delegate) {
    super(delegate);
  }
}
