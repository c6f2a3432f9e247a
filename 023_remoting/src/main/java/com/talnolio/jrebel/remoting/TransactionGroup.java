/*
 * Fans one logical transaction out to every remote URL of a project, keeping one Transaction per
 * URL keyed by its external form, so duplicate URLs collapse into one entry. Each call is
 * forwarded to all transactions in map iteration order, and begin and addFile are expected before
 * uploadAndCommit. Commit happens only when every upload succeeded; otherwise all of them roll
 * back.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.OpType;

import java.net.URL;
import java.util.HashMap;

public class TransactionGroup implements TransactionInterface {

  private final HashMap<String, Transaction> transactions = new HashMap<String, Transaction>();
  private final Project project;

  public TransactionGroup(Project project) {
    this.project = project;
    URL[] urls = project.getRemoteUrls();
    // A null URL array leaves the map empty, which makes every forwarding method do nothing.
    if (urls != null) {
      for (URL url : urls) {
        transactions.put(url.toExternalForm(), new Transaction(project, url));
      }
    }
  }

  @Override
  public void begin() {
    for (Transaction tr : transactions.values()) {
      tr.begin();
    }
  }

  @Override
  public void addFile(Source src, OpType opType) {
    for (Transaction tr : transactions.values()) {
      tr.addFile(src, opType);
    }
  }

  @Override
  public void uploadAndCommit() throws InterruptedException {
    boolean success = true;
    for (Transaction tr : transactions.values()) {
      // The non-short-circuit &= lets every transaction upload even after one fails, while the
      // flag stays false once any upload returns false.
      success &= tr.upload();
    }
    // A separate second pass applies one decision to all servers: with two URLs where only the
    // second upload fails, both roll back.
    for (Transaction tr : transactions.values()) {
      if (success) {
        tr.commit();
      } else {
        tr.rollback();
      }
    }
  }

  @Override
  public void addListener(EventListener l) {
    for (Transaction tr : transactions.values()) {
      tr.addListener(l);
    }
  }

  @Override
  public void setLogger(Logger log) {
    for (Transaction tr : transactions.values()) {
      tr.setLogger(log);
    }
  }

  @Override
  public Project getProject() {
    return this.project;
  }

  @Override
  public void setCancellationTrigger(CancellationTrigger trigger) {
    for (Transaction tr : transactions.values()) {
      tr.setCancellationTrigger(trigger);
    }
  }
}
