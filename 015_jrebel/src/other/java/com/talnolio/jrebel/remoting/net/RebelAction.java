/*
 * Runs one file upload or remote delete as a task. It logs the action, calls the transaction's
 * uploadFile, and reports the start and the outcome to the transaction's event listeners. The
 * transaction field must be set before run is called. Equality and hash code depend only on the
 * file, so two actions that differ only by opType compare equal.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;

import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

public class RebelAction implements Runnable {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RebelAction.class);

  /**
   * Shared by all instances and incremented on each run, so every run gets its own number in the
   * log prefix.
   */
  private static final AtomicInteger instanceCounter = new AtomicInteger();

  public final RebelFile rebelFile;

  public final OpType opType;

  public Transaction transaction;

  public RebelAction(RebelFile sf, OpType opType) {
    rebelFile = sf;
    this.opType = opType;
  }

  @Override
  public void run() {
    ConsoleLog.setLogPrefix("[upload_" + (instanceCounter.incrementAndGet()) + "] ");

    for (EventListener li : transaction.getEventListeners()) {
      li.fileUploadStarting(this);
    }

    consoleLog.debug("Sending {} request: '{}'", opType, rebelFile.getRemotePath());
    try {
      if (opType == OpType.fileDeleted) {
        consoleLog.info(transaction.getLoggingPrefix() + "Deleting remote resource '{}'", rebelFile.getRemotePath());
      } else {
        consoleLog.info(transaction.getLoggingPrefix() + "Uploading resource '{}' as '{}'", rebelFile.getSource().getPath(), rebelFile.getRemotePath());
      }

      RemotingClient.RemotingHttpResponse resp = transaction.uploadFile(this);
      // Any reply other than exactly OK counts as a failure. The exception thrown here is handled
      // by the catch below like any other error.
      if (!resp.getRebelResponse().equals("OK")) {
        consoleLog.error("Failed to upload: Response code != OK; Response is " + resp.getResponseMessage());
        throw new RemotingException(RemotingException.ErrorCode.ERR_UPLOAD_FAILED);
      }

      for (EventListener li : transaction.getEventListeners()) {
        li.fileUploaded(this, true);
      }
    } catch (Throwable t) {
      // Catches every Throwable, so a failed upload never leaves run. The transaction is told of
      // the failure, and listeners receive fileUploaded with false.
      transaction.notifyUploadFailure();
      consoleLog.error("{}Error uploading resource: {}", transaction.getLoggingPrefix(), t.getMessage());
      // A Throwable without a message is logged as the object itself, since the line above would
      // show only null.
      if (t.getMessage() == null) {
        consoleLog.error(t);
      }

      for (EventListener li : transaction.getEventListeners()) {
        li.fileUploaded(this, false);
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
      RebelAction ra = (RebelAction) obj;
      // Equal only when both files are non-null and equal; opType is not compared.
      if (rebelFile != null && ra.rebelFile != null) {
        return rebelFile.equals(ra.rebelFile);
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
    return "RebelAction{" + "opType=" + opType + ", rebelFile='" + rebelFile + "' }";
  }
}
