/*
 * Tracks one synchronization run across remote servers by counting outstanding units of work in a
 * shared atomic counter. When the counter first rises from zero, the start time is recorded and
 * listeners get started(). When it returns to zero, the total time is computed. All transactions
 * from the registered servers are then gathered to show duplicate-deployment notices and a result
 * notification, and to record reload statistics. Listeners get finished() last. Notifications are
 * shaped by the transaction count: one, up to four listed, or a grouped summary. Success
 * notifications are subject to the settings.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.ls.LicenseServerStatistics;
import com.talnolio.jrebel.remoting.metrics.RemoteSyncStatsAppender;
import com.talnolio.jrebel.remoting.metrics.RemotingMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;
import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;
import org.zeroturnaround.jrebel.ide.common.utils.Pluraliser;

/**
 * One single remote synchronization operation. Tracks the synchronization work
 * done against one or more remote servers.
 */
public class SyncOperation {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SyncOperation.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(SyncOperation.class);
  protected static final String SYNC_COMPLETE_TITLE = "JRebel synchronization complete";
  protected static final String SYNC_FAIL_TITLE = "JRebel synchronization failed";
  /**
   * The success link carries the success notification type's command. The failure link adds a
   * console link and carries the failure type's command.
   */
  private static final String FULL_SUCCESS_CASE_LINK =
      "<br><br>" + HtmlUtils.link(NotificationType.SYNC_RESULT_SUCCESS.command, "Don't show this again");
  private static final String FULL_FAILURE_CASE_LINK =
      "<br><br>" + HtmlUtils.link("openJRebelConsole", "More details")
          + HtmlUtils.whiteSpace(5) + HtmlUtils.link(NotificationType.SYNC_RESULT_FAIL.command, "Don't show this again");

  /**
   * Copy-on-write lists let listeners and servers be added from other threads while a notification
   * loop iterates over them.
   */
  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
  private final SyncOperationSettings settings;
  private AtomicInteger workCount = new AtomicInteger();
  private CopyOnWriteArrayList<RemoteServer> servers = new CopyOnWriteArrayList<RemoteServer>();
  /**
   * Set only on the transition from zero to one unit of work. totalTimeInMs is set only on the
   * return to zero, before sendReloadStats reads it.
   */
  private long beginTimeInMs;
  private long totalTimeInMs;

  public SyncOperation(SyncOperationSettings settings) {
    this.settings = settings;
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /**
   * Also true before any work was added and if the counter has gone negative.
   */
  public boolean hasFinished() {
    return workCount.get() <= 0;
  }

  public void incrementWork() {
    // Only the first unit of a run starts the clock and fires started(); nested increments just
    // add to the count.
    if (workCount.incrementAndGet() == 1) {
      beginTimeInMs = System.currentTimeMillis();
      notifySyncStatusChange(true);
    }
  }

  public void decrementWork() {
    // Work units must be balanced: each incrementWork needs exactly one decrementWork, or the
    // finish step never runs or runs early.
    int workCounter = workCount.decrementAndGet();
    if (workCounter == 0) {
      totalTimeInMs = System.currentTimeMillis() - beginTimeInMs;
      // All the work done, remote sync operation fully finished.
      consoleLog.info("Synchronization took " + totalTimeInMs + " ms in total.");
      notifySyncStatusChange(false);
    }
    // A negative count means more decrements than increments. It is only logged and does not
    // repeat the finish step, because that step runs on exactly zero.
    if (workCounter < 0) {
      consoleLog.debug("Error: Remote sync work count miscalculated: " + workCounter);
    }
  }

  private void notifySyncStatusChange(boolean started) {
    // Results are gathered only on finish, so the notifications reflect every server's
    // transactions at the moment the count reached zero.
    if (!started) {
      List<Transaction> transactions = new ArrayList<Transaction>();
      List<Transaction> failedTransactions = new ArrayList<Transaction>();
      Map<String, List<String>> projectsWithDuplicateDeploymentIDs = new HashMap<String, List<String>>();
      for (RemoteServer server : servers) {
        transactions.addAll(server.getAllTransactions());
        failedTransactions.addAll(server.getFailedTransactions());
        if (server.getProjectsWithDuplicateDeploymentIDs().size() > 0) {
          String nameOrUrl = server.getServerConf().getNameOrUrl();
          // Servers sharing the same name or URL are merged under one key, so only one
          // duplicate-ID notice is shown per name.
          if (projectsWithDuplicateDeploymentIDs.containsKey(nameOrUrl)) {
            projectsWithDuplicateDeploymentIDs.get(nameOrUrl).addAll(server.getProjectsWithDuplicateDeploymentIDs());
          } else {
            projectsWithDuplicateDeploymentIDs.put(nameOrUrl, server.getProjectsWithDuplicateDeploymentIDs());
          }
        }
      }
      log.trace("Finished syncOp with {} out of {} transactions failing", failedTransactions.size(), transactions.size());
      showNotificationDuplicateIDs(projectsWithDuplicateDeploymentIDs);
      sendNotification(transactions, failedTransactions);
      // Runs after totalTimeInMs was set by decrementWork, so the stored sync time is the one just
      // measured.
      sendReloadStats(transactions, failedTransactions);
    }
    for (Listener listener : listeners) {
      // An exception thrown by one listener is logged and does not stop the remaining listeners
      // from being notified.
      try {
        if (started) {
          listener.started();
        } else {
          listener.finished();
        }
      } catch (Exception e) {
        consoleLog.error(e);
      }
    }
  }

  private void showNotificationDuplicateIDs(Map<String, List<String>> projectsWithDuplicateDeploymentIDs) {
    for (String nameOrUrl : projectsWithDuplicateDeploymentIDs.keySet()) {
      RemotingNotifier.showRemoteServerDuplicateDeploymentDetected(nameOrUrl, projectsWithDuplicateDeploymentIDs.get(nameOrUrl));
    }
  }

  public void addServer(RemoteServer server) {
    servers.add(server);
  }

  public List<Transaction> findAllTransactions() {
    List<Transaction> transactions = new ArrayList<Transaction>();
    for (RemoteServer server : servers) {
      transactions.addAll(server.getAllTransactions());
    }
    return transactions;
  }

  public List<Transaction> findFailedTransactions() {
    List<Transaction> failedTransactions = new ArrayList<Transaction>();
    for (RemoteServer server : servers) {
      failedTransactions.addAll(server.getFailedTransactions());
    }
    return failedTransactions;
  }

  void sendNotification(List<Transaction> transactions, List<Transaction> failedTransactions) {
    List<TransactionInfo> failedTransactionInfos = transactionsToTransactionInfos(failedTransactions);
    List<TransactionInfo> transactionInfos = transactionsToTransactionInfos(transactions);
    // Missing-project failures are hidden only when results are mixed. For example, 3 transactions
    // with 1 failing with ERR_UNKNOWN_REBEL_ID become 2 successes and a success notice. If every
    // transaction fails, nothing is hidden, so the user still sees why.
    if (transactionInfos.size() > 1 && !failedTransactionInfos.isEmpty() && failedTransactionInfos.size() < transactionInfos.size()) {
      failedTransactionInfos = excludeMissingModuleErrors(failedTransactionInfos);
      transactionInfos = excludeMissingModuleErrors(transactionInfos);
    }

    consoleLog.debug(
        "Showing notification with result " + failedTransactionInfos.size() + " out of " + transactionInfos.size() + " transactions failing");
    // With exactly one transaction, it gets its own message; 2 to 4 are listed one per line; more
    // than 4 are summarised. Zero transactions also take the listed branch, with empty lists,
    // which appends only the success link.
    if (transactionInfos.size() == 1) {
      showSingleTransactionNotification(transactionInfos.get(0));
    } else if (transactionInfos.size() <= 4) {
      showListedTransactionsNotification(transactionInfos, failedTransactionInfos);
    } else {
      showGroupedTransactionsNotification(transactionInfos);
    }
  }

  private List<TransactionInfo> excludeMissingModuleErrors(List<TransactionInfo> transactions) {
    List<TransactionInfo> filteredTransactions = new ArrayList<TransactionInfo>();
    for (TransactionInfo transactionInfo : transactions) {
      RemotingException.ErrorCode errorCode = transactionInfo.getTransaction().getErrorCode();
      // Transactions without an error code are always kept.
      if (errorCode != null && errorCode.isMissingModuleError()) {
        log.trace(transactionInfo.getTransaction().getLoggingPrefix() + "Excluding missing module error from user notification");
        continue;
      }
      filteredTransactions.add(transactionInfo);
    }
    return filteredTransactions;
  }

  private void showSingleTransactionNotification(TransactionInfo transactionInfo) {
    // The exception is formatted with its toString into the failure text, after the project and
    // server names.
    if (transactionInfo.getException() == null) {
      showSuccessNotificationWithSettingsCheck(
          SYNC_COMPLETE_TITLE,
          String.format(
              "Synchronization succeeded for project %s to server %s.%s",
              transactionInfo.getProject(), transactionInfo.getServer(), FULL_SUCCESS_CASE_LINK
          )
      );
    } else {
      RemotingNotifier.createSingleErrorNotification(
          SYNC_FAIL_TITLE,
          String.format(
              "Synchronization of project %s to server %s failed: %s%s",
              transactionInfo.getProject(), transactionInfo.getServer(), transactionInfo.getException(), FULL_FAILURE_CASE_LINK
          ),
          NotificationType.SYNC_RESULT_FAIL
      );
    }
  }

  private void showListedTransactionsNotification(List<TransactionInfo> transactionInfos,
                                                  List<TransactionInfo> failedTransactionInfos) {
    StringBuilder message = new StringBuilder();
    for (Iterator<TransactionInfo> it = transactionInfos.iterator(); it.hasNext(); ) {
      TransactionInfo transactionInfo = it.next();
      if (transactionInfo.getException() == null) {
        message.append(String.format("OK: %s to %s", transactionInfo.getProject(), transactionInfo.getServer()));
      } else {
        message.append(String.format("Failed: %s to %s", transactionInfo.getProject(), transactionInfo.getServer()));
      }
      // The separator goes between entries only, so no trailing line break precedes the appended
      // link.
      if (it.hasNext()) {
        message.append("<br>");
      }
    }
    if (failedTransactionInfos.isEmpty()) {
      message.append(FULL_SUCCESS_CASE_LINK);
      showSuccessNotificationWithSettingsCheck(SYNC_COMPLETE_TITLE, message.toString());
    } else {
      message.append(FULL_FAILURE_CASE_LINK);
      // All failed gives an error under the failure title; a mix gives a warning under the
      // completion title with the failure link.
      if (transactionInfos.size() == failedTransactionInfos.size()) {
        RemotingNotifier.createSingleErrorNotification(
            SYNC_FAIL_TITLE,
            message.toString(),
            NotificationType.SYNC_RESULT_FAIL
        );
      } else {
        RemotingNotifier.createSingleWarningNotification(
            SYNC_COMPLETE_TITLE,
            message.toString(),
            NotificationType.SYNC_RESULT_FAIL
        );
      }
    }
  }

  private void showGroupedTransactionsNotification(List<TransactionInfo> transactionInfos) {
    TransactionInfoSummary transactionInfoSummary = new TransactionInfoSummary(transactionInfos);
    // The notice type is chosen by project counts from the summary: no failures is success, no
    // successes is error, otherwise a warning that shows both lines.
    if (transactionInfoSummary.getNrProjectsFail() == 0) {
      showSuccessNotificationWithSettingsCheck(
          SYNC_COMPLETE_TITLE,
          getGroupedSuccessMessage(transactionInfoSummary) + FULL_SUCCESS_CASE_LINK
      );
    } else if (transactionInfoSummary.getNrProjectsSuccess() == 0) {
      RemotingNotifier.createSingleErrorNotification(
          SYNC_FAIL_TITLE,
          getGroupedFailureMessage(transactionInfoSummary) + FULL_FAILURE_CASE_LINK,
          NotificationType.SYNC_RESULT_FAIL
      );
    } else {
      RemotingNotifier.createSingleWarningNotification(
          SYNC_COMPLETE_TITLE,
          getGroupedSuccessMessage(transactionInfoSummary) + "<br>" + getGroupedFailureMessage(transactionInfoSummary) + FULL_FAILURE_CASE_LINK,
          NotificationType.SYNC_RESULT_FAIL
      );
    }
  }

  /**
   * Only success notices are gated by settings; error and warning notices are always shown.
   */
  private void showSuccessNotificationWithSettingsCheck(String title, String message) {
    if (settings.shouldShowSuccessNotification()) {
      RemotingNotifier.createSingleSuccessNotification(
          title,
          message,
          NotificationType.SYNC_RESULT_SUCCESS
      );
    } else {
      consoleLog.debug("not showing success notification due to settings");
    }
  }

  private List<TransactionInfo> transactionsToTransactionInfos(List<Transaction> transactions) {
    // Deduplication relies on TransactionInfo equality, and the returned list follows HashSet
    // iteration order rather than the input order.
    Set<TransactionInfo> transactionInfos = new HashSet<TransactionInfo>();
    for (Transaction transaction : transactions) {
      if (!transactionInfos.add(new TransactionInfo(transaction))) {
        consoleLog.debug("Skipped duplicate TransactionInfo for " + transaction.getProject().getName());
      }
    }
    return new ArrayList<TransactionInfo>(transactionInfos);
  }

  /**
   * Sends remote reload stats if there was anything to change.
   */
  void sendReloadStats(List<Transaction> transactions, List<Transaction> failedTransactions) {
    // Nothing is recorded when every transaction failed or when there were none (0 >= 0).
    if (failedTransactions.size() >= transactions.size()) {
      return;
    }
    boolean changedResources = false;
    for (Transaction transaction : transactions) {
      // One successful transaction with changed or removed files is enough. For example, 2
      // transactions, one failed and one with 3 changed files, bump each counter once for the
      // whole run.
      if (!transaction.hasException() && (transaction.getChangedFilesSize() > 0 || transaction.getRemovedFilesSize() > 0)) {
        changedResources = true;
        break;
      }
    }
    if (changedResources) {
      RemotingMetrics.SyncCounter.increaseSyncCount();
      // Records the run's total wall time, not the time of any single transaction.
      RemotingMetrics.SyncTimer.storeSyncTime(totalTimeInMs);
      RemoteSyncStatsAppender.getInstance().saveSync();
      LicenseServerStatistics.getInstance().scheduleRemoteReloadEvent();
    }
  }

  /**
   * Fills each count twice: once as the number and once to choose the word form through
   * Pluraliser.
   */
  private String getGroupedSuccessMessage(TransactionInfoSummary transactionInfoSummary) {
    return String.format(
        "Sync succeeded for %d %s on %d %s.",
        transactionInfoSummary.getNrProjectsSuccess(),
        Pluraliser.pluralise("project", transactionInfoSummary.getNrProjectsSuccess()),
        transactionInfoSummary.getNrServersSuccess(),
        Pluraliser.pluralise("server", transactionInfoSummary.getNrServersSuccess())
    );
  }

  private String getGroupedFailureMessage(TransactionInfoSummary transactionInfoSummary) {
    return String.format(
        "Sync failed for %d %s on %d %s.",
        transactionInfoSummary.getNrProjectsFail(),
        Pluraliser.pluralise("project", transactionInfoSummary.getNrProjectsFail()),
        transactionInfoSummary.getNrServersFail(),
        Pluraliser.pluralise("server", transactionInfoSummary.getNrServersFail())
    );
  }

  /**
   * Every callback has an empty default body, so a subclass overrides only the events it needs.
   */
  public static abstract class Listener {
    public void started() {
    }

    public void statusTextUpdated(String statusText) {
    }

    public void finished() {
    }
  }
}
