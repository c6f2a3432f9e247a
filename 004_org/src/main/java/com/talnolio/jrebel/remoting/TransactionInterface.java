/*
 * Contract for a sync transaction: begin, then addFile for each change, then uploadAndCommit, with
 * listeners and a cancellation trigger attachable.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.net.OpType;

public interface TransactionInterface {
  void begin();

  AddFileResult addFile(Source source, OpType opType);

  void uploadAndCommit() throws InterruptedException;

  void addListener(EventListener listener);

  Project getProject();

  void setCancellationTrigger(CancellationTrigger cancellationTrigger);
}
