/*
 * Runnable that uploads or deletes one file on the remote server through the owning transaction's
 * remoting client and reports the outcome to the transaction's event listeners. The transaction
 * field must be assigned before run, which notifies listeners of the start, sends the request, and
 * then reports success only when the server's reply is exactly OK.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.log.Logger;

/**
 * An atomic action to send to the remote server.
 */
public class RebelAction implements Runnable {

  private static final Logger log = Logger.getInstance();

  public final RebelFile rebelFile;

  public final OpType opType;

  public Transaction transaction;

  public RebelAction(RebelFile rebelFile, OpType opType) {
    this.rebelFile = rebelFile;
    this.opType = opType;
  }

  @Override
  public void run() {
    // This loop runs outside the try block, so a missing transaction or a failing listener here
    // propagates out of run instead of being reported as a failed upload.
    for (EventListener eventListener : transaction.getEventListeners()) {
      eventListener.fileUploadStarting(this);
    }
    String currentThread = Thread.currentThread().getName();
    log.debug(String.format("[%s] Sending %s request: %s", currentThread, opType, rebelFile.getRemotePath()));
    try {
      if (opType == OpType.fileDeleted) {
        log.info("Deleting remote resource " + rebelFile.getRemotePath());
      } else {
        log.info("Uploading resource " + rebelFile.getSource().getPath());
      }
      RemotingClient.RemotingHttpResponse response = transaction.getRemotingClient().uploadFile(this);
      String rebelResponse = response.getRebelResponse();
      log.debug(String.format("[%s] Response: %s", currentThread, rebelResponse));
      if (!rebelResponse.equals("OK")) {
        log.error("Failed to upload: Response code != OK; Response is " + response.getResponseMessage());
        throw new RemotingException(RemotingException.ErrorCode.ERR_UPLOAD_FAILED);
      }
      for (EventListener eventListener : transaction.getEventListeners()) {
        eventListener.fileUploaded(this, true);
      }
    } catch (Throwable e) {
      // Any Throwable, including the ERR_UPLOAD_FAILED thrown for a non-OK reply, ends in a
      // failure report to the listeners and is not rethrown.
      log.error(String.format("[%s] Error uploading resource: %s", currentThread, e.getMessage()));
      // A throwable with no message is logged whole so its type and stack are kept.
      if (e.getMessage() == null) {
        log.error(e);
      }
      for (EventListener eventListener : transaction.getEventListeners()) {
        eventListener.fileUploaded(this, false);
      }
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) { return false; }
    if (obj == this) { return true; }
    if (obj instanceof RebelAction) {
      RebelAction other = (RebelAction)obj;
      // Equality rests only on rebelFile, with opType and transaction ignored, so a delete and an
      // upload of the same file are equal; two actions whose files are null are equal only when
      // they are the same object.
      if (rebelFile != null && other.rebelFile != null) {
        return rebelFile.equals(other.rebelFile);
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    return rebelFile.hashCode();
  }

  @Override
  public String toString() {
    return String.format("RebelAction{" +
                         "opType=%s, " +
                         "rebelFile=%s }", opType, rebelFile);
  }
}
