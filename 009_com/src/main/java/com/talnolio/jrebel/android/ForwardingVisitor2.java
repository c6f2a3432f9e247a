/*
 * Entry visitor that passes each resource unchanged to the visitor given at construction.
 */
package com.talnolio.jrebel.android;

/**
 * Forwards resources to another visitor.
 */
public class ForwardingVisitor2 implements EntryVisitor {

  private final EntryVisitor delegate;

  public ForwardingVisitor2(EntryVisitor delegate) {
    this.delegate = delegate;
  }

  @Override
  public void accept(Resource entry) {
    delegate.accept(entry);
  }

}
