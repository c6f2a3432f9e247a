package com.talnolio.jrebel.idea.di.mirror;

import com.talnolio.jdi.JRThreadGroupReference;

public class JrJbThreadGroupReference extends JrJbObjectReference<JRThreadGroupReference> {

  public JrJbThreadGroupReference(JRThreadGroupReference delegate) {
    super(delegate);
  }
}
