package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.log.Logger;

/**
 * {@link RebelAction} serves as a storage class for resources and their
 * respective operations that are needed to be pushed to remote server.
 */
public class RebelAction implements Runnable {

  private static final Logger log = Logger.getInstance();

  /**
   * Reference to the entity that must be pushed to remote server
   * represented by instance of {@link RebelFile}.
   */
  public final RebelFile rebelFile;

  /**
   * Operation type that represents which operation must be
   * performed on selected resource.
   */
  public final OpType opType;

  public Transaction transaction;

  /**
   * Init instance of {@link RebelAction} with specified entity and operation type.
   *
   * @param rebelFile reference to entity that needs to be updated on remote server.
   * @param opType    operation to perform with entity.
   */
  public RebelAction(RebelFile rebelFile, OpType opType) {
    this.rebelFile = rebelFile;
    this.opType = opType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void run() {
    // transaction must be set before run is called. It is used here, outside the try, so a missing
    // one fails before any listener hears of it.
    for (EventListener listener : transaction.getEventListeners()) {
      listener.fileUploadStarting(this);
    }
    String threadId = Thread.currentThread().getName();
    log.debug(String.format("[%s] Sending %s request: '%s'", threadId, opType, rebelFile.getRemotePath()));
    try {
      if (opType == OpType.fileDeleted) {
        log.info(transaction.getLoggingPrefix() + "Deleting remote resource '" + rebelFile.getRemotePath() + "'");
      } else {
        log.info(transaction.getLoggingPrefix() + "Uploading resource '" + rebelFile.getSource().getPath() + "'");
      }

      RemotingClient.RemotingHttpResponse response = transaction.getRemotingClient().uploadFile(this);
      String rebelResponse = response.getRebelResponse();
      log.debug(String.format("[%s] Response: %s", threadId, rebelResponse));

      // The response must be exactly "OK". Any other value, or a null one, is reported as a failed
      // upload.
      if (rebelResponse.equals("OK")) {
        for (EventListener listener : transaction.getEventListeners()) {
          listener.fileUploaded(this, true);
        }
      } else {
        log.error("Failed to upload: Response code != OK; Response is " + response.getResponseMessage());
        throw new RemotingException(transaction.getLoggingPrefix(), RemotingException.ErrorCode.ERR_UPLOAD_FAILED);
      }
    } catch (Throwable e) {
      log.error(String.format("[%s] Error uploading resource: %s", threadId, e.getMessage()));
      // The throwable itself is logged only when it has no message to show.
      if (e.getMessage() == null) {
        log.error(e);
      }
      for (EventListener listener : transaction.getEventListeners()) {
        listener.fileUploaded(this, false);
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
    // Only rebelFile is compared and opType is ignored, so a delete and an upload of the same file
    // are equal. An action with a null rebelFile is equal only to itself.
    if (obj instanceof RebelAction) {
      RebelAction other = (RebelAction) obj;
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
    return "RebelAction{opType=" + opType + ", rebelFile='" + rebelFile + "' }";
  }
}
