/*
 * Tracks one remote synchronization run across any number of servers by counting outstanding units
 * of work. The first incrementWork records a start time and tells listeners the run started. The
 * decrementWork that brings the count back to zero measures the elapsed time, gathers transactions
 * from every registered server, and shows duplicate-deployment warnings, a result notification and
 * reload stats before telling listeners it finished. The notification's form depends on how many
 * distinct transactions remain: one gets its own message, up to four are listed line by line, and
 * more are summarised as project and server counts.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.listener.SyncOperationData;
import com.talnolio.jrebel.remoting.util.RemotingNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;
import org.zeroturnaround.jrebel.ide.common.utils.Pluraliser;

public class SyncOperation {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SyncOperation.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(SyncOperation.class);
  protected static final String SYNC_COMPLETE_TITLE = "JRebel synchronization complete";
  protected static final String SYNC_FAIL_TITLE = "JRebel synchronization failed";
  /**
   * Appended after a blank line to each success message; the link carries the success notification
   * type's command.
   */
  private static final String FULL_SUCCESS_CASE_LINK = "<br><br>"
      + HtmlUtils.link(NotificationType.SYNC_RESULT_SUCCESS.command, "Don't show this again");
  private static final String FULL_FAILURE_CASE_LINK = "<br><br>"
      + HtmlUtils.link("openJRebelConsole", "More details") + HtmlUtils.whiteSpace(5)
      + HtmlUtils.link(NotificationType.SYNC_RESULT_FAIL.command, "Don't show this again");

  /**
   * Copy-on-write iteration works on a snapshot, so listeners added or removed while a
   * notification loop runs do not disturb that loop.
   */
  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

  private final BaseRemoteModule module;
  private final SyncOperationSettings settings;

  /**
   * Number of outstanding work units; a value of zero or below counts as finished.
   */
  private AtomicInteger workCount = new AtomicInteger();
  private CopyOnWriteArrayList<RemoteServer> servers = new CopyOnWriteArrayList<>();
  /**
   * Set only when the count goes from zero to one.
   */
  private long beginTimeInMs;
  /**
   * Set only when the count returns to zero, so listeners and reload stats receive the duration of
   * the latest completed run.
   */
  private long totalTimeInMs;

  public SyncOperation(BaseRemoteModule module, SyncOperationSettings settings) {
    this.module = module;
    this.settings = settings;
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  public boolean hasFinished() {
    // True before any work is added, since the count starts at zero.
    return workCount.get() <= 0;
  }

  public void incrementWork() {
    // Example: two parallel uploads take the count to 1 (start time and started notification) and
    // then 2 (nothing); their decrements give 1 and then 0, and only the second decrement reports
    // the finish.
    if (workCount.incrementAndGet() == 1) { // start when work count goes from 0 to non-zero
      beginTimeInMs = System.currentTimeMillis();
      notifySyncStatusChange(true);
    }
  }

  public void decrementWork() {
    int remaining = workCount.decrementAndGet();
    if (remaining == 0) { // finished when work count goes to zero
      totalTimeInMs = System.currentTimeMillis() - beginTimeInMs;
      consoleLog.info("Synchronization took " + totalTimeInMs + " ms in total.");
      notifySyncStatusChange(false);
    }
    // A negative count is only logged here and is left as it is.
    if (remaining < 0) {
      // this should never happen
      consoleLog.debug("Error: Remote sync work count miscalculated: " + remaining);
    }
  }

  /**
   * On finish, all user-facing reporting runs before the listeners are told. Each listener call is
   * wrapped so an exception from one listener is logged and the remaining listeners are still
   * notified.
   */
  private void notifySyncStatusChange(boolean started) {
    if (!started) {
      List<Transaction> allTransactions = new ArrayList<>();
      List<Transaction> failedTransactions = new ArrayList<>();
      Map<String, List<String>> duplicatesByServer = new HashMap<>();
      for (RemoteServer server : servers) {
        allTransactions.addAll(server.getAllTransactions());
        failedTransactions.addAll(server.getFailedTransactions());
        if (server.getProjectsWithDuplicateDeploymentIDs().size() > 0) {
          String nameOrUrl = server.getServerConf().getNameOrUrl();
          // Several servers can share one name or URL; their project lists are merged so each name
          // or URL gets one duplicate notification.
          if(duplicatesByServer.containsKey(nameOrUrl)) {
            duplicatesByServer.get(nameOrUrl).addAll(server.getProjectsWithDuplicateDeploymentIDs());
          } else {
            duplicatesByServer.put(nameOrUrl, server.getProjectsWithDuplicateDeploymentIDs());
          }
        }
      }
      log.trace("Finished syncOp with {} out of {} transactions failing", failedTransactions.size(), allTransactions.size());
      showNotificationDuplicateIDs(duplicatesByServer);
      sendNotification(allTransactions, failedTransactions);
      sendReloadStats(allTransactions, failedTransactions);
    }
    for (Listener listener : listeners) {
      try {
        if (started) {
          listener.started();
        } else {
          // Listeners get freshly collected lists, not the deduplicated and filtered infos used
          // for the notification.
          listener.finishedTransactions(findAllTransactions(), findFailedTransactions(), totalTimeInMs);
        }
      } catch (Exception e) {
        consoleLog.error(e);
      }
    }
  }

  private void showNotificationDuplicateIDs(Map<String, List<String>> duplicatesByServer) {
    for (String duplicateServerName : duplicatesByServer.keySet()) {
      getNotifier().showRemoteServerDuplicateDeploymentDetected(duplicateServerName, duplicatesByServer.get(duplicateServerName));
    }
  }

  /**
   * @return the server's sync state in this operation, or null when the configuration is not valid
   */
  public RemoteServer addServer(RemoteServerConfiguration serverConf) {
    // Invalid or null configurations are never tracked, so they contribute no transactions to the
    // final report.
    if (serverConf == null || !serverConf.isValid()) {
      return null;
    }
    RemoteServer server = new RemoteServer(serverConf);
    servers.add(server);
    return server;
  }

  public List<Transaction> findAllTransactions() {
    List<Transaction> transactions = new ArrayList<>();
    for (RemoteServer server : servers) {
      transactions.addAll(server.getAllTransactions());
    }
    return transactions;
  }

  public List<Transaction> findFailedTransactions() {
    List<Transaction> failedTransactions = new ArrayList<>();
    for (RemoteServer server : servers) {
      failedTransactions.addAll(server.getFailedTransactions());
    }
    return failedTransactions;
  }

  void sendNotification(List<Transaction> allTransactions, List<Transaction> failedTransactions) {
    List<TransactionInfo> failedInfos = transactionsToTransactionInfos(failedTransactions);
    List<TransactionInfo> allInfos = transactionsToTransactionInfos(allTransactions);
    // Example: 3 infos with 1 failure gives true, and missing-module failures are then dropped
    // from both lists. When every transaction failed, or there is only one, errors are kept so the
    // user is never shown an empty failure.
    boolean hasHiddenErrors = allInfos.size() > 1 && !failedInfos.isEmpty() && failedInfos.size() < allInfos.size();
    // when only some transactions failed, leave missing module errors out of the notification
    if (hasHiddenErrors) {
      failedInfos = excludeMissingModuleErrors(failedInfos);
      allInfos = excludeMissingModuleErrors(allInfos);
    }
    consoleLog.debug("Showing notification with result " + failedInfos.size() + " out of " + allInfos.size() + " transactions failing");
    // The branch is chosen after filtering. Example: 5 infos including one missing-module failure
    // drop to 4 and get the listed form. Zero infos also take the listed branch and produce a
    // success message made up of the link alone.
    if (allInfos.size() == 1) {
      showSingleTransactionNotification(allInfos.get(0));
    } else if (allInfos.size() <= 4) {
      showListedTransactionsNotification(allInfos, failedInfos);
    } else {
      showGroupedTransactionsNotification(allInfos);
    }
  }

  private List<TransactionInfo> excludeMissingModuleErrors(List<TransactionInfo> transactionInfos) {
    List<TransactionInfo> filteredInfos = new ArrayList<>();
    for (TransactionInfo info : transactionInfos) {
      RemotingException.ErrorCode errorCode = info.getTransaction().getErrorCode();
      // A transaction without an error code is always kept.
      boolean isMissinModuleError = errorCode != null && errorCode.isMissingModuleError();
      if (isMissinModuleError) {
        log.trace(info.getTransaction().getLoggingPrefix() + "Excluding missing module error from user notification");
      } else {
        filteredInfos.add(info);
      }
    }
    return filteredInfos;
  }

  private void showSingleTransactionNotification(TransactionInfo info) {
    if (info.getException() == null) {
      showSuccessNotificationWithSettingsCheck(SYNC_COMPLETE_TITLE,
        String.format("Synchronization succeeded for project %s to server %s.%s",
          info.getProject(), info.getServer(), FULL_SUCCESS_CASE_LINK));
    } else {
      getNotifier().createSingleErrorNotification(SYNC_FAIL_TITLE,
        String.format("Synchronization of project %s to server %s failed: %s%s",
          info.getProject(), info.getServer(), info.getException(), FULL_FAILURE_CASE_LINK),
        NotificationType.SYNC_RESULT_FAIL);
    }
  }

  private void showListedTransactionsNotification(List<TransactionInfo> allInfos, List<TransactionInfo> failedInfos) {
    StringBuilder sb = new StringBuilder();
    // The iterator is used so the line break goes only between entries, never after the last.
    for (Iterator<TransactionInfo> it = allInfos.iterator(); it.hasNext(); ) {
      TransactionInfo info = it.next();
      if (info.getException() == null) {
        sb.append(String.format("OK: %s to %s", info.getProject(), info.getServer()));
      } else {
        sb.append(String.format("Failed: %s to %s", info.getProject(), info.getServer()));
      }
      if (it.hasNext()) {
        sb.append("<br>");
      }
    }
    if (failedInfos.isEmpty()) {
      sb.append(FULL_SUCCESS_CASE_LINK);
      showSuccessNotificationWithSettingsCheck(SYNC_COMPLETE_TITLE, sb.toString());
    } else {
      sb.append(FULL_FAILURE_CASE_LINK);
      // All listed transactions failed gives an error under the failure title; a partial failure
      // gives a warning under the completion title, still with the failure links.
      if (allInfos.size() == failedInfos.size()) {
        getNotifier().createSingleErrorNotification(SYNC_FAIL_TITLE, sb.toString(),
          NotificationType.SYNC_RESULT_FAIL);
      } else {
        getNotifier().createSingleWarningNotification(SYNC_COMPLETE_TITLE, sb.toString(),
          NotificationType.SYNC_RESULT_FAIL);
      }
    }
  }

  private void showGroupedTransactionsNotification(List<TransactionInfo> transactionInfos) {
    // The summary counts projects and servers by success and failure; those counts pick error,
    // warning or success exactly as the listed form does.
    TransactionInfoSummary summary = new TransactionInfoSummary(transactionInfos);
    if (summary.getNrProjectsFail() == 0) {
      showSuccessNotificationWithSettingsCheck(SYNC_COMPLETE_TITLE, getGroupedSuccessMessage(summary) + FULL_SUCCESS_CASE_LINK);
    } else if (summary.getNrProjectsSuccess() == 0) {
      getNotifier().createSingleErrorNotification(SYNC_FAIL_TITLE, getGroupedFailureMessage(summary) + FULL_FAILURE_CASE_LINK,
          NotificationType.SYNC_RESULT_FAIL);
    } else {
      getNotifier().createSingleWarningNotification(SYNC_COMPLETE_TITLE,
          getGroupedSuccessMessage(summary) + "<br>" + getGroupedFailureMessage(summary) + FULL_FAILURE_CASE_LINK,
          NotificationType.SYNC_RESULT_FAIL);
    }
  }

  private void showSuccessNotificationWithSettingsCheck(String title, String message) {
    // Only success messages are suppressible; failures and warnings are always sent to the
    // notifier.
    if (settings.shouldShowSuccessNotification()) {
      getNotifier().createSingleSuccessNotification(title, message,
        NotificationType.SYNC_RESULT_SUCCESS);
    } else {
      consoleLog.debug("not showing success notification due to settings");
    }
  }

  private List<TransactionInfo> transactionsToTransactionInfos(List<Transaction> transactions) {
    // Duplicates are decided by TransactionInfo's own equality. A HashSet has no defined order, so
    // the listed notification's line order is not tied to the transaction order.
    Set<TransactionInfo> transactionInfos = new HashSet<>();
    for (Transaction transaction : transactions) {
      // transactionInfos is a set so duplicates get filtered out
      boolean add = transactionInfos.add(new TransactionInfo(transaction));
      if (!add) {
        consoleLog.debug("Skipped duplicate TransactionInfo for " + transaction.getProject().getName());
      }
    }

    return new ArrayList<TransactionInfo>(transactionInfos);
  }

  void sendReloadStats(List<Transaction> allTransactions, List<Transaction> failedTransactions) {
    // Skipped when every transaction failed; an empty transaction list also fails this check
    // because 0 is not less than 0.
    if (failedTransactions.size() < allTransactions.size()) {
      boolean hasChangedFiles = false;
      for (Transaction transaction : allTransactions) {
        // Only successful transactions that changed or removed at least one file count as an
        // upload, so a run with no file changes reports nothing.
        if (!transaction.hasException() && (transaction.getChangedFilesSize() > 0 || transaction.getRemovedFilesSize() > 0)) {
          hasChangedFiles = true;
          break;
        }
      }
      if (hasChangedFiles) {
        module.getContext().getSyncCompletion().finishedWithUpload(new SyncOperationData(totalTimeInMs));
      }
    }
  }

  private String getGroupedSuccessMessage(TransactionInfoSummary summary) {
    // Example: 3 projects on 1 server gives "Sync succeeded for 3 projects on 1 server.", with the
    // pluraliser choosing each noun form from its count.
    return String.format("Sync succeeded for %d %s on %d %s.",
        summary.getNrProjectsSuccess(), Pluraliser.pluralise("project", summary.getNrProjectsSuccess()),
        summary.getNrServersSuccess(), Pluraliser.pluralise("server", summary.getNrServersSuccess()));
  }

  private String getGroupedFailureMessage(TransactionInfoSummary summary) {
    return String.format("Sync failed for %d %s on %d %s.",
        summary.getNrProjectsFail(), Pluraliser.pluralise("project", summary.getNrProjectsFail()),
        summary.getNrServersFail(), Pluraliser.pluralise("server", summary.getNrServersFail()));
  }

  private RemotingNotifier getNotifier() {
    // Looked up on each call rather than cached, so whatever notifier the module's context
    // currently returns is used.
    return module.getContext().getNotifier();
  }

  /**
   * Only finished is abstract, which makes this usable as a lambda. The default
   * finishedTransactions discards the lists and calls finished, so a listener that needs the
   * transactions overrides finishedTransactions instead.
   */
  @FunctionalInterface
  public interface Listener {

    default void started() {
    }

    default void statusTextUpdated(String text) {
    }

    void finished();

    default void finishedTransactions(List<Transaction> allTransactions, List<Transaction> failedTransactions, long timeInMs) {
      finished();
    }
  }
}
