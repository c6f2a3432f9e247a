package com.talnolio.jrebel.android;

/**
 * Wraps the writing visitor of a binary XML transform; the mode is the room in bytes the output may grow by.
 */
public interface XmlVisitorFactory {
  int getMode();

  XmlVisitor wrapVisitor(XmlVisitor writer, StringPoolBuilder pool);
}
