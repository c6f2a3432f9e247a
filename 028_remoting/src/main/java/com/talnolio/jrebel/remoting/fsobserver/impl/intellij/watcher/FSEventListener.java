package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher;

/**
 * Told when the file watcher reports an event on a watched path.
 */
public interface FSEventListener {

  void fsEventHappened();
}
