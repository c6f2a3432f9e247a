/*
 * Runs one file add, change or delete against the remote server as a Runnable task. The
 * transaction field must be set before run. run tells the transaction's listeners the upload is
 * starting, then sends the request through the transaction's RemotingClient. Listeners get
 * fileUploaded with true only when the server replies OK.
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
    /**
     * The constructor leaves this null, and run dereferences it on its first line, so it must be
     * assigned before the task runs.
     */
    public Transaction transaction;

    public RebelAction(RebelFile rebelFile, OpType opType) {
        this.rebelFile = rebelFile;
        this.opType = opType;
    }

    public void run() {
        for (EventListener listener : transaction.getEventListeners()) {
            listener.fileUploadStarting(this);
        }

        Logger log = transaction.getLogger();

        String threadName = Thread.currentThread().getName();
        log.debug(String.format("[%s] Sending %s request: %s", threadName, opType, rebelFile.getRemotePath()));

        try {
            if (opType == OpType.fileDeleted) {
                log.echo("Deleting remote resource " + rebelFile.getRemotePath());
            }
            else {
                log.echo("Uploading resource " + rebelFile.getSource().getPath());
            }
            RemotingClient.RemotingHttpResponse response = transaction.getRemotingClient().uploadFile(this);
            String rebelResponse = response.getRebelResponse();

            log.debug(String.format("[%s] Response: %s", threadName, rebelResponse));

            // A missing response header makes this equals call throw, and that lands in the catch
            // below like any other failure.
            if (!rebelResponse.equals("OK")) {
                throw new RemotingException("Response code != OK; Response is " + response.getResponseMessage());
            }

            for (EventListener listener : transaction.getEventListeners()) {
                listener.fileUploaded(this, true);
            }
        }
        catch (Throwable e) {
            // Catching Throwable keeps every failure inside the task: it is logged and reported to
            // listeners as an unsuccessful upload, never thrown from run.
            log.error(String.format("[%s] Error uploading resource: %s", threadName, e.getMessage()));

            for (EventListener listener : transaction.getEventListeners()) {
                listener.fileUploaded(this, false);
            }

        }

    }

    @Override
    public String toString() {
        return String.format("RebelAction{opType=%s, rebelFile=%s }", opType, rebelFile);
    }
}
