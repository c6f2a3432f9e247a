/*
 * Counts the distinct project and server names across a list of transactions, split by whether
 * each transaction carried an exception, and keeps only the four resulting counts.
 */
package com.talnolio.jrebel.remoting;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransactionInfoSummary {

  private final int nrProjectsSuccess;
  private final int nrServersSuccess;
  private final int nrProjectsFail;
  private final int nrServersFail;

  public TransactionInfoSummary(List<TransactionInfo> transactions) {
    Set<String> nrProjectSuccesses = new HashSet<String>();
    Set<String> nrServerSuccesses = new HashSet<String>();
    Set<String> nrProjectFails = new HashSet<String>();
    Set<String> nrServerFails = new HashSet<String>();
    // Sets count each name once, and one project can land on both sides. For (A,s1,ok),
    // (A,s2,failed), (B,s1,ok) the result is projects 2 ok and 1 failed, servers 1 ok and 1
    // failed.
    for (TransactionInfo transactionInfo : transactions) {
      // A null exception is the only test for success.
      if (transactionInfo.getException() == null) {
        nrProjectSuccesses.add(transactionInfo.getProject());
        nrServerSuccesses.add(transactionInfo.getServer());
      } else {
        nrProjectFails.add(transactionInfo.getProject());
        nrServerFails.add(transactionInfo.getServer());
      }
    }
    nrProjectsSuccess = nrProjectSuccesses.size();
    nrServersSuccess = nrServerSuccesses.size();
    nrProjectsFail = nrProjectFails.size();
    nrServersFail = nrServerFails.size();
  }

  public int getNrProjectsSuccess() {
    return nrProjectsSuccess;
  }

  public int getNrServersSuccess() {
    return nrServersSuccess;
  }

  public int getNrProjectsFail() {
    return nrProjectsFail;
  }

  public int getNrServersFail() {
    return nrServersFail;
  }
}
