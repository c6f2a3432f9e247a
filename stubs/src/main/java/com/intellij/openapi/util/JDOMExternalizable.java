package com.intellij.openapi.util;

import org.jdom.Element;

/** Stand-in for IntelliJ IDEA's JDOMExternalizable. */
public interface JDOMExternalizable {
  void readExternal(Element element) throws InvalidDataException;

  void writeExternal(Element element) throws WriteExternalException;
}
