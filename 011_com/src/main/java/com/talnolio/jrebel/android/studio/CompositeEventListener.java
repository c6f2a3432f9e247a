/*
 * Fans each event out to every registered listener, in the order they were added.
 */
package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.studio.services.EventListener;

import java.util.ArrayList;
import java.util.List;

public class CompositeEventListener implements EventListener {

  /**
   * Not synchronized; a listener added twice receives each event twice.
   */
  private final List<EventListener> listeners = new ArrayList<>();

  public void addListener(EventListener listener) {
    listeners.add(listener);
  }

  @Override
  public void onEvent(String name) {
    // An exception from one listener stops delivery to the listeners after it.
    for (EventListener listener : listeners) {
      listener.onEvent(name);
    }
  }

  @Override
  public void onEvent(String name, boolean value) {
    for (EventListener listener : listeners) {
      listener.onEvent(name, value);
    }
  }
}
