/*
 * Tracks one round of remote synchronization across servers and reports its outcome once all of
 * its work is done. Callers bracket each unit of work with incrementWork and decrementWork, and
 * register servers with addServer. The count going from zero to one notifies listeners that the
 * round started. The count dropping back to zero gathers every registered server's transactions,
 * shows duplicate-deployment warnings and a result notification, records reload statistics, and
 * then notifies listeners that it finished.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.ls.LicenseServerStatistics;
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

import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;

public class SyncOperation{
  protected static final String SYNC_COMPLETE_TITLE = "JRebel synchronization complete";
  protected static final String SYNC_FAIL_TITLE = "JRebel synchronization failed";
  private static final String CHECK_LOG = "<a href=\"openRemotingConsole\">Check the log for details.</a>";
  private static final Logger log = Logger.getInstance();

  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
  /**
   * Number of units of work still running; incrementWork and decrementWork move it atomically, so
   * only one caller sees each zero-to-one and one-to-zero transition.
   */
  private AtomicInteger workCount = new AtomicInteger();
  /**
   * Servers whose transactions are gathered when the round finishes and by the find methods; the
   * copy-on-write list lets servers be added while another thread iterates it.
   */
  private CopyOnWriteArrayList<RemoteServer> servers = new CopyOnWriteArrayList<RemoteServer>();
  /**
   * Set only on the zero-to-one transition, so nested work does not reset the total duration
   * logged at the end.
   */
  private long beginTimeInMs;

  /**
   * Every callback has an empty default body, so subclasses override only the events they need.
   */
  public static abstract class Listener{
    public void started(){}

    public void statusTextUpdated(String text){}

    public void finished(){}
  }

  public void addListener(Listener listener){
    listeners.add(listener);
  }

  public void removeListener(Listener listener){
    listeners.remove(listener);
  }

  /**
   * A count below zero also reads as finished.
   */
  public boolean hasFinished(){
    return workCount.get() <= 0;
  }

  public void incrementWork(){
    int currentCount = workCount.incrementAndGet();
    // Only the first concurrent unit starts the round; for example, counts going 0→1→2 notify
    // once, at 1.
    if(currentCount == 1){
      beginTimeInMs = System.currentTimeMillis();
      notifySyncStatusChange(true);
    }
  }

  public void decrementWork(){
    int currentCount = workCount.decrementAndGet();
    // Only the transition to exactly zero ends the round, so with two units outstanding the first
    // decrement (2→1) does nothing.
    if(currentCount == 0){
      log.info("Synchronization took " + (System.currentTimeMillis() - beginTimeInMs) + " ms in total.");
      notifySyncStatusChange(false);
    }

    // A negative count is only logged; it is not reset, so a later increment from -1 reaches 0 and
    // never triggers the start notification.
    if(currentCount < 0){
      log.debug("Error: Remote sync work count miscalculated: " + currentCount);
    }


  }

  /**
   * With started set to false, the results are gathered and the notifications shown before
   * listeners receive finished().
   */
  private void notifySyncStatusChange(boolean started){
    if(!started){
      List<Transaction> allTransactions = new ArrayList<Transaction>();
      List<Transaction> failedTransactions = new ArrayList<Transaction>();
      Map<String, List> duplicateTransactions = new HashMap<String, List>();
      for(RemoteServer server : servers){
        allTransactions.addAll(server.getAllTransactions());
        failedTransactions.addAll(server.getFailedTransactions());
        // Servers sharing the same name or URL are merged under one key, so each name gets a
        // single duplicate-ID notification listing all their projects.
        if(server.getProjectsWithDuplicateDeploymentIDs().size() > 0){
          String serverName = server.getServerConf().getNameOrUrl();
          if(duplicateTransactions.containsKey(serverName)){
            duplicateTransactions.get(serverName).addAll(server.getProjectsWithDuplicateDeploymentIDs());
          }else{
            duplicateTransactions.put(serverName, server.getProjectsWithDuplicateDeploymentIDs());
          }
        }
      }

      log.trace("Finished syncOp with " + failedTransactions.size() + " out of " +
                allTransactions.size() + " transactions failing");

      showNotificationDuplicateIDs(duplicateTransactions);
      sendNotification(allTransactions, failedTransactions);
      sendReloadStats(allTransactions, failedTransactions);
    }

    // Each listener call is wrapped separately, so one throwing listener is logged and the rest
    // are still notified.
    for(Listener listener : listeners){
      try{
        if(started){
          listener.started();
        }else{
          listener.finished();
        }
      }catch(Exception e){
        log.error(e);
      }
    }
  }

  private void showNotificationDuplicateIDs(Map<String, List> transactionsPerServerName){
    for(String serverName : transactionsPerServerName.keySet()){
      RemotingNotifier.showRemoteServerDuplicateDeploymentDetected(serverName, transactionsPerServerName.get(serverName));
    }
  }

  public void addServer(RemoteServer server){
    servers.add(server);
  }

  /**
   * Rebuilt on every call from the servers' current transactions; nothing is cached here.
   */
  public List<Transaction> findAllTransactions(){
    List<Transaction> allTransactions = new ArrayList<Transaction>();
    for(RemoteServer server : servers){
      allTransactions.addAll(server.getAllTransactions());
    }
    return allTransactions;
  }

  public List<Transaction> findFailedTransactions(){
    List<Transaction> failedTransactions = new ArrayList<Transaction>();
    for(RemoteServer server : servers){
      failedTransactions.addAll(server.getFailedTransactions());
    }
    return failedTransactions;
  }

  /**
   * Both lists are first deduplicated into TransactionInfo lists, and the counts used for the
   * choice below are taken after that deduplication.
   */
  void sendNotification(List<Transaction> allTransactions, List<Transaction> failedTransactions){

    List<TransactionInfo> failedTransactionInfos = transactionsToTransactionInfos(failedTransactions);
    List<TransactionInfo> transactions = transactionsToTransactionInfos(allTransactions);
    // Missing-module errors are dropped only on a partial failure. For example, with 3
    // transactions of which 1 failed with a missing-module code, that one is removed from both
    // lists, leaving 2 with none failed, so a success notification is shown. With a single
    // transaction, or when all failed, nothing is removed.
    boolean filterConnectionErrors = transactions.size() > 1 && !failedTransactionInfos.isEmpty() &&
                                     failedTransactionInfos.size() < transactions.size();

    if(filterConnectionErrors){
      failedTransactionInfos = excludeMissingModuleErrors(failedTransactionInfos);
      transactions = excludeMissingModuleErrors(transactions);
    }

    log.debug("Showing notification with result " + failedTransactionInfos.size() + " out of " +
              transactions.size() + " transactions failing");


    // Exactly one transaction gets its own message, two to four are listed one per line, and five
    // or more are summarised as counts.
    if(transactions.size() == 1){
      showSingleTransactionNotification(transactions.get(0));
    }else if(transactions.size() <= 4){
      showListedTransactionsNotification(transactions, failedTransactionInfos);
    }else{
      showGroupedTransactionsNotification(transactions, failedTransactionInfos);
    }
  }

  /**
   * Filters out transactions whose error is a missing module error, so that the user is not notified about them.
   */
  private List<TransactionInfo> excludeMissingModuleErrors(List<TransactionInfo> failedTransactionInfos){
    List<TransactionInfo> ret = new ArrayList<TransactionInfo>();
    for(TransactionInfo info : failedTransactionInfos){
      RemotingException.ErrorCode errorCode = info.getTransaction().getErrorCode();
      // Transactions without a RemotingException have a null code and are always kept.
      if(errorCode != null && errorCode.isMissingModuleError()){
        log.trace(info.getTransaction().getLoggingPrefix() + "Excluding missing module error from user notification");
        continue;
      }
      ret.add(info);
    }
    return ret;
  }

  private void showSingleTransactionNotification(TransactionInfo info){
    if(info.getException() == null){
      RemotingNotifier.createSingleSuccessNotification(SYNC_COMPLETE_TITLE,
                                                       String.format("Synchronization of %s to %s succeeded.",
                                                                     info.getProject(),
                                                                     info.getServer()));
    }else{
      RemotingNotifier.createSingleErrorNotification(SYNC_FAIL_TITLE,
                                                     String.format("Synchronization of %s to %s failed: %s",
                                                                   info.getProject(),
                                                                   info.getServer(),
                                                                   info.getException()));
    }
  }

  /**
   * Lines are HTML separated by <br>. Any failure adds the log link and raises the level: error
   * when every transaction failed, warning when only some did.
   */
  private void showListedTransactionsNotification(List<TransactionInfo> transactions, List<TransactionInfo> failedTransactions){
    StringBuilder builder = new StringBuilder();

    for(Iterator<TransactionInfo> it = transactions.iterator(); it.hasNext(); ){
      TransactionInfo transactionInfo = it.next();

      if(transactionInfo.getException() == null){
        builder.append(String.format("OK: %s to %s", transactionInfo.getProject(), transactionInfo.getServer()));
      }else{
        builder.append(String.format("Failed: %s to %s", transactionInfo.getProject(), transactionInfo.getServer()));
      }

      // The separator goes between entries only, never after the last.
      if(it.hasNext()){
        builder.append("<br>");
      }
    }
    if(failedTransactions.isEmpty()){
      RemotingNotifier.createSingleSuccessNotification(SYNC_COMPLETE_TITLE, builder.toString());
    }else{
      builder.append("<br><br>");
      builder.append(CHECK_LOG);

      if(transactions.size() == failedTransactions.size()){
        RemotingNotifier.createSingleErrorNotification(SYNC_COMPLETE_TITLE, builder.toString());
      }else{
        RemotingNotifier.createSingleWarningNotification(SYNC_COMPLETE_TITLE, builder.toString());
      }
    }

  }

  /**
   * Example: 6 transactions with 2 failed gives "4 of 6 transactions succeeded." as a warning;
   * with 6 failed the same text shows as an error.
   */
  private void showGroupedTransactionsNotification(List<TransactionInfo> transactions,
                                                   List<TransactionInfo> failedTransactions){
    if(failedTransactions.isEmpty()){
      RemotingNotifier.createSingleSuccessNotification(SYNC_COMPLETE_TITLE,
                                                       String.format("All %d transactions succeeded.",
                                                                     transactions.size()));
    }else{
      String message = String.format("%d of %d transactions succeeded. %s",
                                     (transactions.size() - failedTransactions.size()),
                                     transactions.size(),
                                     CHECK_LOG);

      if(transactions.size() == failedTransactions.size()){
        RemotingNotifier.createSingleErrorNotification(SYNC_COMPLETE_TITLE, message);
      }else{
        RemotingNotifier.createSingleWarningNotification(SYNC_COMPLETE_TITLE, message);
      }
    }
  }

  /**
   * A HashSet removes entries whose TransactionInfo objects are equal, so the returned list's
   * order is unspecified.
   */
  private List<TransactionInfo> transactionsToTransactionInfos(List<Transaction> transactions){
    Set<TransactionInfo> result = new HashSet<TransactionInfo>();
    for(Transaction transaction : transactions){
      if(!result.add(new TransactionInfo(transaction))){
        // Wasn't added because of duplicate.
        log.debug("Skipped duplicate TransactionInfo for " + transaction.getProject().getName());
      }
    }
    return new ArrayList<TransactionInfo>(result);
  }



  /**
   * Counts at most one reload per round, and only when at least one transaction did not fail and
   * actually changed or removed files. A round where every transaction was already in sync records
   * nothing.
   */
  void sendReloadStats(List<Transaction> allTransactions, List<Transaction> failedTransactions){
    if(failedTransactions.size() < allTransactions.size()){
      boolean hasSynced = false;
      for(Transaction transaction : allTransactions){
        // Checks each transaction's own exception, so a failed transaction with pending files does
        // not count as synced.
        if(!transaction.hasException() &&
           (transaction.getChangedFilesSize() > 0 || transaction.getRemovedFilesSize() > 0)){
          hasSynced = true;
          break;
        }
      }
      if(hasSynced){
        RemotingMetrics.SyncCounter.increaseSyncCount();
        LicenseServerStatistics.getInstance().scheduleRemoteReloadEvent();
      }
    }
  }

}
