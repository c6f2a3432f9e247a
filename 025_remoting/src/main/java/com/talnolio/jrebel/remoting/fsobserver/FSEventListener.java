/*
 * Callback an observer invokes for each file event, passing itself as the source.
 */
package com.talnolio.jrebel.remoting.fsobserver;

import org.jetbrains.annotations.NotNull;

public abstract class FSEventListener {
  public abstract void onFSEvent(@NotNull FSFolderObserver source, @NotNull ActionPair event);

}
