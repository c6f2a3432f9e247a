package com.talnolio.jrebel.remoting;

/**
 * What a sync notification says about one {@link Transaction}: its project, its server and its failure.
 */
public class TransactionInfo {

  private final Transaction transaction;

  public TransactionInfo(Transaction transaction) {
    this.transaction = transaction;
  }

  public Transaction getTransaction() {
    return transaction;
  }

  public String getProject() {
    return transaction.getProject().getName();
  }

  public String getServer() {
    return transaction.getRemoteServer().getNameOrUrl();
  }

  public Throwable getException() {
    return transaction.getException();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    TransactionInfo that = (TransactionInfo) o;
    return getProject().equals(that.getProject()) && getServer().equals(that.getServer());
  }

  @Override
  public int hashCode() {
    return 31 * getProject().hashCode() + getServer().hashCode();
  }
}
