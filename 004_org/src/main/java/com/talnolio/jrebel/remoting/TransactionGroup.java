/*
 * Fans one sync operation out to every remote server configured for a project's IDE module,
 * holding one Transaction per server. begin starts each transaction and keeps only those that
 * started in a working list. addFile and uploadAndCommit act on that list alone, while addListener
 * and setCancellationTrigger reach every transaction. Listeners and the trigger therefore have to
 * be set before begin to see its events.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.OpType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;

public class TransactionGroup implements TransactionInterface {
  /** Logger */
  final private static Logger log = Logger.getInstance();

  /**
   * Keyed by server URI, so when two servers have an equal URI only the later one's transaction is
   * kept.
   */
  private final HashMap<URI, Transaction> transactions = new HashMap<URI, Transaction>();

  /**
   * Rebuilt by each begin call. Until begin has run it is empty, so addFile returns OK and
   * uploadAndCommit does nothing.
   */
  private final List<Transaction> workingTransactions = new ArrayList<Transaction>();

  private final Project project;

  public TransactionGroup(Project project) {
    this.project = project;
    IdeModule ideModule = project.getIdeModule();
    RemoteServers remoteServers = RemoteServers.getInstance();
    Collection<RemoteServer> moduleRemoteServers = remoteServers.getRemoteServersForModule(ideModule);
    for (RemoteServer remoteServer : moduleRemoteServers) {
      Transaction transaction = new Transaction(project, remoteServer);
      transactions.put(remoteServer.getUrl(), transaction);
    }
  }

  @Override
  public void begin() {
    workingTransactions.clear();
    for (Transaction transaction : transactions.values()) {
      try {
        transaction.begin();
        workingTransactions.add(transaction);
      } catch (RemotingException re) {
        log.error("Failed to begin transaction to [" + transaction.getRemoteServer().getNameOrUrl() + "] for ["
            + project.getName() + "]");
        log.error(re);
        if (re.shouldShowUpgradeWarning()) {
          RemotingNotifier.showRemoteServerOutOfDateError(String.valueOf(transaction.getProject().getRemoteUrl()));
        }
      }
    }
  }

  @Override
  public AddFileResult addFile(Source source, OpType opType) {
    AddFileResult result = AddFileResult.OK;
    for (Transaction transaction : workingTransactions) {
      AddFileResult transactionResult = transaction.addFile(source, opType);
      // Keeps whichever constant is declared latest in AddFileResult. For example, if one server
      // answers OK and another answers a later-declared value, the later value is returned.
      if (result.ordinal() < transactionResult.ordinal()) {
        // prioritize result
        result = transactionResult;
      }
    }
    return result;
  }

  @Override
  public void uploadAndCommit() throws InterruptedException {
    // Calls upload, commit and rollback directly, so a RemotingException from one server ends the
    // loop and the remaining servers are not processed.
    for (Transaction transaction : workingTransactions) {
      if (transaction.upload()) {
        transaction.commit();
      } else {
        transaction.rollback();
      }
    }
  }

  @Override
  public void addListener(EventListener listener) {
    for (Transaction transaction : transactions.values()) {
      transaction.addListener(listener);
    }
  }

  @Override
  public Project getProject() {
    return project;
  }

  @Override
  public void setCancellationTrigger(CancellationTrigger cancellationTrigger) {
    for (Transaction transaction : transactions.values()) {
      transaction.setCancellationTrigger(cancellationTrigger);
    }
  }

}
