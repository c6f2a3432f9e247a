/*
 * Listens to transaction events but acts only when a transaction finishes. Whether or not the
 * transaction succeeded, it asks the metrics singleton to identify the remote servers of that
 * transaction's project. Every other event callback does nothing.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.net.RebelAction;

import java.util.Arrays;

public class RemotingMetricsTransactionListener implements EventListener {

    private Transaction transaction;

    public RemotingMetricsTransactionListener(Transaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public void transactionStarting() {}

    @Override
    public void transactionStarted() {}

    @Override
    public void fileAdded(RebelAction action) {}

    @Override
    public void fileUploadStarting(RebelAction action) {}

    @Override
    public void fileUploaded(RebelAction action, boolean success) {}

    @Override
    public void commitStarting() {}

    @Override
    public void commited(boolean success) {}

    @Override
    public void rollbackStarting() {}

    @Override
    public void rolledBack(boolean success) {}

    @Override
    public void finished(boolean success) {
        RemotingMetrics inst = RemotingMetrics.getInstanceOrNull();
        // Metrics may not be initialized yet. In that case nothing is sent and the listener does
        // not fail.
        if (inst == null) {
            return;
        }
        // The query runs on the metrics executor, so this callback returns without waiting for any
        // network traffic.
        inst.queryRemoteServersAndForwardMetrics(Arrays.asList(new Project[]{transaction.getProject()}), MetricsType.IDENTIFY);
    }

    @Override
    public void synchronizationStarting() {}

    @Override
    public void synchronizationFinished() {}

}
