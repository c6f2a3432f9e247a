/*
 * Reacts only to the end of a transaction: when one finishes, successful or not, it asks the
 * shared RemotingMetrics instance to query the remote servers of that transaction's project and
 * forward an IDENTIFY report. The other callbacks are empty.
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
  public void transactionStarting() {

  }

  @Override
  public void transactionStarted() {

  }

  @Override
  public void fileAdded(RebelAction rebelAction) {

  }

  @Override
  public void fileUploadStarting(RebelAction rebelAction) {

  }

  @Override
  public void fileUploaded(RebelAction rebelAction, boolean successful) {

  }

  @Override
  public void commitStarting() {

  }

  @Override
  public void commited(boolean successful) {

  }

  @Override
  public void rollbackStarting() {

  }

  @Override
  public void rolledBack(boolean successful) {

  }

  @Override
  public void finished(boolean successful) {
    RemotingMetrics metrics = RemotingMetrics.getInstance();
    // getInstance stays null until RemotingMetrics.init has run, so transactions that finish
    // earlier trigger no report.
    if(metrics != null) {
      // Only this transaction's project is passed, so only its servers are queried, not those of
      // every project.
      metrics.queryRemoteServersAndForwardMetrics(Arrays.asList(new Project[]{transaction.getProject()}), MetricsType.IDENTIFY);
    }
  }

  @Override
  public void synchronizationStarting() {

  }

  @Override
  public void synchronizationFinished() {

  }
}
