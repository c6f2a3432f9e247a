package com.talnolio.jrebel.android;

/**
 * Callback for walking a project layout one key at a time.
 */
public interface LayoutEventListener {

  /**
   * Receives one key of a project layout together with its value.
   */
  void accept(String key, Object value);

}
