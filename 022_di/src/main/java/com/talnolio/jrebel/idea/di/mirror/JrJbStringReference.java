package com.talnolio.jrebel.idea.di.mirror;

import com.talnolio.jdi.JRStringReference;

public class JrJbStringReference extends JrJbObjectReference<JRStringReference> {

  public JrJbStringReference(JRStringReference delegate) {
    super(delegate);
  }
}
