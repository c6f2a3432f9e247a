package com.talnolio.jrebel.android;

import java.util.concurrent.Callable;

/**
 * A task that runs another; subclasses decide what becomes of its failure.
 */
public class TaskWrapper<E> implements Callable<E> {
  private final Callable<E> delegate;

  public TaskWrapper(Callable<E> delegate) {
    this.delegate = delegate;
  }

  @Override
  public E call() throws Exception {
    return delegate.call();
  }

  @Override
  public String toString() {
    return delegate.toString();
  }
}
