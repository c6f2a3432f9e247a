package com.talnolio.jrebel.idea.di.mirror;

import com.talnolio.jdi.JRThreadReference21;

public class JrJbThreadreference19 extends JrJbThreadReference<JRThreadReference21> {

  public JrJbThreadreference19(JRThreadReference21 delegate) {
    super(delegate);
  }
}
