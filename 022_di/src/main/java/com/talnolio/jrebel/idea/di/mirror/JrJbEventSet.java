package com.talnolio.jrebel.idea.di.mirror;

import com.talnolio.jdi.event.JREventSet;

public class JrJbEventSet extends JrJbMirror<JREventSet> {

  public JrJbEventSet(JREventSet delegate) {
    super(delegate);
  }
}
