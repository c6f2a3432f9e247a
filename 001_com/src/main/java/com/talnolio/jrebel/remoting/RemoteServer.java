/*
 * Runs remote synchronisation of modules against one server configuration, queuing each sync on an
 * executor shared by every RemoteServer whose URL reduces to the same root URI. scheduleSync
 * raises the operation's work count before submitting, and finishSync closes the transaction and
 * lowers it again. Outcomes collect in thread-safe lists that callers read through the getters,
 * and clearExecutors empties the shared registry and shuts its executors down.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.util.TransactionExecutor;
import com.talnolio.jrebel.remoting.util.UriUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

public class RemoteServer {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemoteServer.class);
  // @formatter:off
  private static final ConcurrentMap<URI, TransactionExecutor> executors =
      new ConcurrentHashMap<URI, TransactionExecutor>();
  // @formatter:on

  private final RemoteServerConfiguration serverConf;
  private final TransactionExecutor transactionExecutor;
  private CopyOnWriteArrayList<Transaction> failedTransactions = new CopyOnWriteArrayList<Transaction>();
  private CopyOnWriteArrayList<Transaction> allTransactions = new CopyOnWriteArrayList<Transaction>();
  private List<String> duplicatedDeploymentIDs = new CopyOnWriteArrayList<String>();
  private boolean isUpgradeNotificationShown;

  public RemoteServer(RemoteServerConfiguration serverConf) {
    this.serverConf = serverConf;
    // The field is set before the check, but the throw aborts construction, so no instance with a
    // null or invalid configuration is returned.
    if (serverConf == null || !serverConf.isValid()) {
      throw new IllegalArgumentException("Invalid remote server configuration");
    }
    this.transactionExecutor = getOrCreateExecutor(serverConf.getUrl());
  }

  public void scheduleSync(final BaseRemoteModule project, final SyncOperation syncOperation) {
    // Licence state is read when the sync is scheduled, not when the task later runs.
    final Transaction transaction = new Transaction(project, this.serverConf, Watcher.getInstance().hasValidLicense());
    // This increment is balanced by finishSync, called either from the task's finally block or
    // below when submit refuses the task.
    syncOperation.incrementWork();
    boolean scheduled = this.transactionExecutor.submit(new Runnable() {
      @Override
      public void run() {
        try {
          // After a recent connection error on the shared executor, the transaction is marked
          // failed without contacting the server.
          if (transactionExecutor.hasRecentConnectionError()) {
            transaction.setException(new RemotingException(RemotingException.ErrorCode.ERR_SKIPPING_TRANSACTION));
            allTransactions.add(transaction);
            failedTransactions.add(transaction);

            consoleLog.info(transaction.getLoggingPrefix() + "Skipping transaction because of previous connection errors");
            return;
          }

          transaction.synchronize();

          allTransactions.add(transaction);

          if (transaction.hasException()) {
            failedTransactions.add(transaction);

            Throwable exception = transaction.getException();
            if (exception instanceof RemotingException) {
              RemotingException re = (RemotingException) exception;

              if (RemotingException.ErrorCode.CONNECTION_FAILURE.equals(re.getErrorCode())) {
                consoleLog.info(transaction.getLoggingPrefix() + "Got connection error during transaction, "
                    + "cancelling future transactions in current operation");
                // The executor is shared by root URI, so this cancellation also affects pending
                // tasks from other RemoteServer objects on the same root.
                transactionExecutor.cancelPending();
              }
              // The per-instance flag stops later failures on this object from repeating the
              // out-of-date notice.
              if (re.shouldShowUpgradeWarning() && !isUpgradeNotificationShown) {
                isUpgradeNotificationShown = true;

                project.getContext().getNotifier().showRemoteServerOutOfDateError(String.valueOf(serverConf.getUrl()));
              }
              if (RemotingException.ErrorCode.ERR_DUPLICATE_DEPLOYMENT_ID.equals(re.getErrorCode())) {
                duplicatedDeploymentIDs.add(project.getName());
              }
            }
          }

        } catch (Throwable t) {
          consoleLog.error(transaction.getLoggingPrefix() + "Unexpected exception from synchronizing");
          consoleLog.error(t);
        } finally {
          finishSync(transaction, syncOperation);
        }
      }
    });

    // A refused task never reaches its finally block, so the transaction is closed and the work
    // released here.
    if (!scheduled) {
      finishSync(transaction, syncOperation);
    }
  }

  private void finishSync(Transaction transaction, SyncOperation operation) {
    transaction.close();
    operation.decrementWork();
  }

  // Executors are shared per root URI of the server
  private static TransactionExecutor getOrCreateExecutor(URI uri) {
    URI rootUri = UriUtil.reduceToRootPath(uri);
    // If reduceToRootPath returns null, the full URL is the key.
    uri = rootUri == null ? uri : rootUri;
    // putIfAbsent keeps whichever executor was stored first, so concurrent callers all get the
    // same instance back.
    executors.putIfAbsent(uri, new TransactionExecutor());
    return executors.get(uri);
  }

  public static void clearExecutors() {
    // The values are copied so the registry can be cleared before shutdown, letting later lookups
    // create fresh executors.
    Collection<TransactionExecutor> all = new ArrayList<TransactionExecutor>(executors.values());
    executors.clear();
    for (TransactionExecutor te : all) {
      te.shutdown();
    }
  }

  public List<Transaction> getFailedTransactions() {
    // Returns the live list, so tasks still running keep appending to it.
    return this.failedTransactions;
  }

  public List<Transaction> getAllTransactions() {
    return this.allTransactions;
  }

  public List<String> getProjectsWithDuplicateDeploymentIDs() {
    return this.duplicatedDeploymentIDs;
  }

  public RemoteServerConfiguration getServerConf() {
    return serverConf;
  }
}
