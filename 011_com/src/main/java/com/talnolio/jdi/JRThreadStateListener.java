/*
 * A callback with no arguments, signalling that thread state might have changed without naming a
 * thread.
 */
package com.talnolio.jdi;

public interface JRThreadStateListener {

  void threadStateMayHaveChanged();

}
