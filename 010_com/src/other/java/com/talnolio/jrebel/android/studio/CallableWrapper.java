/*
 * Forwards call to a delegate Callable; subclasses such as RetryingCallable override call and
 * reuse the protected delegate field.
 */
package com.talnolio.jrebel.android.studio;

import java.util.concurrent.Callable;

public class CallableWrapper<E> implements Callable<E> {

  protected final Callable<E> delegate;

  public CallableWrapper(Callable<E> delegate) {
    this.delegate = delegate;
  }

  @Override
  public E call() throws Exception {
    return delegate.call();
  }

  @Override
  public String toString() {
    // Uses the runtime subclass name, giving for example RetryingCallable(...).
    String className = getClass().getSimpleName();
    return className + "(" + delegate + ")";
  }
}
