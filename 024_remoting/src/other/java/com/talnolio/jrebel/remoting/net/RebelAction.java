/*
 * Uploads one file to the remote server, or deletes it there, as part of a transaction, and
 * reports progress to the transaction's event listeners. The transaction field must be set before
 * run. Any failure, including a response other than OK, calls the transaction's upload-failure
 * hook and notifies listeners with false instead of propagating.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;

import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

public class RebelAction implements Runnable
{
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RebelAction.class);
  /*
   * Log identification for multiple multithreaded instances
   */
  private static final AtomicInteger instanceCounter = new AtomicInteger();
  public final RebelFile rebelFile;
  public final OpType opType;
  /**
   * Must be assigned before run, which uses it for the listeners, the remoting client and the
   * logging prefix.
   */
  public Transaction transaction;

  public RebelAction(RebelFile rebelFile, OpType opType) {
    this.rebelFile = rebelFile;
    this.opType = opType;
  }

  @Override
  public void run() {
    // Log identification for multiple multithreaded instances
    ConsoleLog.setLogPrefix("[upload_" + instanceCounter.incrementAndGet() + "] ");

    for (EventListener eventListener : transaction.getEventListeners()) {
      eventListener.fileUploadStarting(this);
    }

    consoleLog.debug("Sending {} request: '{}'", opType, rebelFile.getRemotePath());

    try {
      if (opType == OpType.fileDeleted) {
        consoleLog.info(transaction.getLoggingPrefix() + "Deleting remote resource '" + rebelFile.getRemotePath() + "'");
      } else {
        consoleLog.info(transaction.getLoggingPrefix() + "Uploading resource '" + rebelFile.getSource().getPath() + "'");
      }

      RemotingClient.RemotingHttpResponse resp = transaction.getRemotingClient().uploadFile(this);
      String respText = resp.getRebelResponse();

      // Only the exact text OK counts as success; the exception thrown here is caught below like
      // any other failure.
      if (respText.equals("OK") == false) {
        consoleLog.error("Failed to upload: Response code != OK; Response is " + resp.getResponseMessage());
        throw new RemotingException(RemotingException.ErrorCode.ERR_UPLOAD_FAILED);
      }

      for (EventListener eventListener : transaction.getEventListeners()) {
        eventListener.fileUploaded(this, true);
      }
    } catch (Throwable e) {
      transaction.notifyUploadFailure();

      consoleLog.error("{}Error uploading resource: {}", transaction.getLoggingPrefix(), e.getMessage());

      // When the exception has no message, the line above shows nothing useful, so the throwable
      // itself is logged too.
      if (e.getMessage() == null) {
        consoleLog.error(e);
      }
      for (EventListener eventListener : transaction.getEventListeners()) {
        eventListener.fileUploaded(this, false);
      }
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }

    if (obj == this) {
      return true;
    }

    if (getClass() == obj.getClass()) {
      RebelAction rebelAction = (RebelAction) obj;

      // Equality uses only rebelFile and ignores opType, so an upload and a delete of the same
      // file are equal; an action with a null rebelFile equals only itself.
      if (rebelFile != null && rebelAction.rebelFile != null) {
        return rebelFile.equals(rebelAction.rebelFile);
      }
    }

    return false;
  }

  @Override
  public int hashCode() {
    // Consistent with equals, which also looks only at rebelFile.
    return rebelFile.hashCode();
  }

  @Override
  public String toString() {
    return "RebelAction{" +
        "opType=" + opType +
        ", rebelFile='" + rebelFile +
        "' }";
  }
}
