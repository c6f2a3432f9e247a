/*
 * Runnable that performs one file upload or remote delete through the owning transaction's
 * RemotingClient, telling each listener before the attempt and again with its outcome. The public
 * transaction field must be assigned before run, since run reads the listeners, the logger and the
 * client from it.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.log.Logger;

public class RebelAction implements Runnable {

  public final RebelFile rebelFile;
  public final OpType opType;

  public Transaction transaction;

  public RebelAction(RebelFile rebelFile, OpType opType) {
    this.rebelFile = rebelFile;
    this.opType = opType;
  }

  /**
   * run never throws: any Throwable, including a reply other than OK, is logged and reported to
   * listeners as fileUploaded(this, false).
   */
  public void run() {
    for (EventListener l : transaction.getEventListeners()) {
      l.fileUploadStarting(this);
    }
    Logger logger = transaction.getLogger();
    String thread = Thread.currentThread().getName();

    logger.debug(String.format("[%s] Sending %s request: %s",
        thread, opType, rebelFile.getRemotePath()));

    try {
      if (opType == OpType.fileDeleted) {
        logger.echo("Deleting remote resource " + rebelFile.getRemotePath());
      } else {
        logger.echo("Uploading resource " + rebelFile.getSource().getPath());
      }
      RemotingClient.RemotingHttpResponse resp = transaction.getRemotingClient().uploadFile(this);
      String respCode = resp.getRebelResponse();

      logger.debug(String.format("[%s] Response: %s",
          thread, respCode));

      // A null response code throws NullPointerException here, which the catch below also reports
      // as a failed upload.
      if (!respCode.equals("OK")) {
        throw new RemotingException("Response code != OK; Response is " + resp.getResponseMessage());
      }
      for (EventListener l : transaction.getEventListeners()) {
        l.fileUploaded(this, true);
      }
    }
    catch (Throwable e) {
      logger.error(String.format("[%s] Error uploading resource: %s",
          thread, e.getMessage()));

      for (EventListener l : transaction.getEventListeners()) {
        l.fileUploaded(this, false);
      }
    }
  }

  @Override
  public String toString() {
    return String.format("RebelAction{opType=%s, rebelFile=%s }", opType, rebelFile);
  }
}
