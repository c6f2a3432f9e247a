/*
 * Applies one transaction to every remote URL of a project by holding a Transaction per URL and
 * forwarding each call to all of them. A file is added to each transaction, and the result with
 * the highest ordinal is kept. uploadAndCommit uploads to every URL first and then either commits
 * all of them or rolls all of them back.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.OpType;

import java.net.URL;
import java.util.HashMap;

public class TransactionGroup implements TransactionInterface {
  private final HashMap<URL, Transaction> transactions;
  private final Project project;

  public TransactionGroup(Project project) {
    transactions = new HashMap<URL, Transaction>();
    this.project = project;
    
    URL[] remoteUrls = project.getRemoteUrls();
    // One Transaction is created per URL, so with no URLs every operation becomes a no-op and
    // addFile returns OK.
    if (remoteUrls != null) {
      for (URL u : remoteUrls) {
        transactions.put(u, new Transaction(project, u));
      }
    }
  }

  @Override
  public void begin() {
    // Transactions begin one after another in HashMap order; the first exception stops the rest
    // from beginning.
    for (Transaction t : transactions.values()) {
      t.begin();
    }
  }

  public AddFileResult addFile(Source source, OpType opType) {
    AddFileResult result = AddFileResult.OK;
    for (Transaction t : transactions.values()) {
      AddFileResult r = t.addFile(source, opType);
      // Keeps whichever result has the highest ordinal, starting from OK.
      if (result.ordinal() < r.ordinal()) {
        result = r;
      }
    }
    return result;
  }
  
  public void uploadAndCommit() throws InterruptedException {
    boolean result = true;
    for (Transaction t : transactions.values()) {
      // Every upload runs even after one fails, because &= does not short-circuit.
      result &= t.upload();
    }
    
    for (Transaction t : transactions.values()) {
      // A single failed upload rolls back every transaction; unlike Transaction.uploadAndCommit, a
      // RemotingException here reaches the caller and stops the remaining commits or rollbacks.
      if (result) {
        t.commit();
      } else {
        t.rollback();
      }
    }
  }

  @Override
  public void addListener(EventListener l) {
    for (Transaction t : transactions.values()) {
      t.addListener(l);
    }
  }

  @Override
  public void setLogger(Logger log) {
    for (Transaction t : transactions.values()) {
      t.setLogger(log);
    }
  }

  @Override
  public Project getProject() {
    return project;
  }

  @Override
  public void setCancellationTrigger(CancellationTrigger t) {
    for (Transaction tr : transactions.values()) {
      tr.setCancellationTrigger(t);
    }
  }
}
