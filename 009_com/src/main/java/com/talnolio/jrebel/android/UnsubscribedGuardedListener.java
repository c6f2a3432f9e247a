package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.operation.load.UnsubscribedException;

import rx.Subscriber;

/**
 * Hands resources on while the processing's subscriber is still there; stops the processing once it is gone.
 */
public final class UnsubscribedGuardedListener implements EntryVisitor {

  private final Subscriber<?> subscriber;

  private final EntryVisitor next;

  public UnsubscribedGuardedListener(Subscriber<?> subscriber, EntryVisitor next) {
    this.subscriber = subscriber;
    this.next = next;
  }

  @Override
  public void accept(Resource resource) {
    if (subscriber.isUnsubscribed()) {
      throw new UnsubscribedException();
    }
    next.accept(resource);
  }
}
