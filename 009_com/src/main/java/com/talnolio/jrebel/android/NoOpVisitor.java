package com.talnolio.jrebel.android;

/**
 * Visitor that drops the document chunk and forwards everything else.
 */
public final class NoOpVisitor extends ForwardingVisitor {

  public NoOpVisitor(XmlVisitor delegateTo) {
    super(delegateTo);
  }

  /**
   * The document chunk is not passed to the delegate. All other events are.
   */
  @Override
  public void visitDocument(RawChunk chunk) {
    // no-op
  }
}
