/*
 * Carries one file change through an upload. run announces it to the transaction's listeners, has
 * the transaction send it, and reports success or failure back to the same listeners. read,
 * addMetadataHeaders and writeMetadataAsEntry expose the file's bytes and metadata in the forms
 * the sender needs. Equality depends on the file alone, so two actions on the same file compare
 * equal whatever their operation.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.requests.RemotingResponse;
import com.talnolio.jrebel.remoting.util.UriUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

/**
 * Represents a single file action sent to the remote server.
 */
public class RebelAction implements Runnable {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RebelAction.class);

  /**
   * Shared by all instances; each run call takes the next number for its log prefix.
   */
  private static final AtomicInteger instanceCounter = new AtomicInteger();

  // Resource
  public final RebelFile rebelFile;

  public final OpType opType;

  /**
   * Must be assigned before run, which reads its listeners outside the try block.
   */
  public Transaction transaction;

  public RebelAction(RebelFile rebelFile, OpType opType) {
    this.rebelFile = rebelFile;
    this.opType = opType;
  }

  /**
   * Nothing thrown inside the try escapes: any Throwable, including the RemotingException raised
   * for a non-OK reply, becomes notifyUploadFailure, an error log and fileUploaded(this, false).
   */
  @Override
  public void run() {
    ConsoleLog.setLogPrefix("[upload_" + instanceCounter.incrementAndGet() + "] ");
    for (EventListener listener : transaction.getEventListeners()) {
      listener.fileUploadStarting(this);
    }

    consoleLog.debug("Sending {} request: '{}'", opType, rebelFile.getRemotePath());

    try {
      if (opType == OpType.fileDeleted) {
        consoleLog.info(transaction.getLoggingPrefix() + "Deleting remote resource '{}'", rebelFile.getRemotePath());
      } else {
        consoleLog.info(transaction.getLoggingPrefix() + "Uploading resource '{}' as '{}'", rebelFile.getSource().getPath(), rebelFile.getRemotePath());
      }

      RemotingResponse response = transaction.uploadFile(this);

      // Only the exact rebel response "OK" counts as success; listeners hear fileUploaded(this,
      // true) only after this check.
      if (!response.getRebelResponse().equals("OK")) {
        consoleLog.error("Failed to upload: Response code != OK; Response is " + response.getResponseMessage());
        throw new RemotingException(RemotingException.ErrorCode.ERR_UPLOAD_FAILED);
      }

      for (EventListener listener : transaction.getEventListeners()) {
        listener.fileUploaded(this, true);
      }

    } catch (Throwable e) {
      transaction.notifyUploadFailure();
      consoleLog.error("{}Error uploading resource: {}", transaction.getLoggingPrefix(), e.getMessage());
      // A throwable without a message would log only as "null", so the throwable itself is logged
      // as well.
      if (e.getMessage() == null) {
        consoleLog.error(e);
      }

      for (EventListener listener : transaction.getEventListeners()) {
        listener.fileUploaded(this, false);
      }
    }
  }


  /**
   * Reads the whole source into memory for added or modified files; returns null for deletions and
   * any other operation.
   */
  public byte[] read() throws IOException {
    if (opType == OpType.fileAdded || opType == OpType.fileModified) {

      try (InputStream inputStream = rebelFile.getSource().getInputStream()) {
        return IOUtils.toByteArray(inputStream);
      }

    } else {
      return null;
    }
  }

  /**
   * Writes into the caller's map. Added and modified files share the optype "add/change" and carry
   * the source hash, deletions carry no hash, and other operations get neither optype nor hash.
   */
  public void addMetadataHeaders(Map<String, String> fields) {
    fields.put("x-rebel-path", rebelFile.getRemotePath());
    fields.put("x-rebel-restype", rebelFile.getResType().toString());

    if (opType == OpType.fileAdded || opType == OpType.fileModified) {
      fields.put("x-rebel-optype", "add/change");
      fields.put("x-rebel-hash", rebelFile.getSource().getHash());
    } else if (opType == OpType.fileDeleted) {
      fields.put("x-rebel-optype", "delete");
    }
  }

  /**
   * The entry is named by the remote path, so the path header is dropped and the remaining fields
   * go URL-encoded into the entry comment.
   */
  public ZipEntry writeMetadataAsEntry() {
    Map<String, String> fields = new HashMap<String, String>();
    addMetadataHeaders(fields);
    // remove the header that goes in the filename
    fields.remove("x-rebel-path");

    ZipEntry entry = new ZipEntry(rebelFile.getRemotePath());
    // store the metadata in the zip entry comment
    entry.setComment(UriUtil.asUrlEncoded(fields));
    return entry;
  }

  /**
   * Compares rebelFile only; opType and transaction are ignored. An action with a null rebelFile
   * equals only itself.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (getClass() == obj.getClass()) {
      RebelAction that = (RebelAction) obj;
      if (rebelFile == null || that.rebelFile == null) {
        return false;
      }
      return rebelFile.equals(that.rebelFile);
    }
    return false;
  }

  /**
   * Hashes rebelFile alone, matching equals.
   */
  @Override
  public int hashCode() {
    return rebelFile.hashCode();
  }

  @Override
  public String toString() {
    return "RebelAction{" +
           "opType=" + opType +
           ", rebelFile='" + rebelFile + '\'' +
           " }";
  }

}
