package com.intellij.debugger.impl;

import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.util.WriteExternalException;

import org.jdom.Element;

/** Stand-in for IntelliJ IDEA's GenericDebuggerRunnerSettings: the debugger's runner data. */
public class GenericDebuggerRunnerSettings implements JDOMExternalizable {
  public String DEBUG_PORT = "";
  public boolean LOCAL = true;

  public void readExternal(Element element) throws InvalidDataException {
  }

  public void writeExternal(Element element) throws WriteExternalException {
  }
}
