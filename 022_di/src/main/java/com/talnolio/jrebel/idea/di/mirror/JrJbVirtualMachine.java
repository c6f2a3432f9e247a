package com.talnolio.jrebel.idea.di.mirror;

import com.talnolio.jdi.JRVirtualMachine;

public class JrJbVirtualMachine extends JrJbMirror<JRVirtualMachine> {

  public JrJbVirtualMachine(JRVirtualMachine delegate) {
    super(delegate);
  }
}
