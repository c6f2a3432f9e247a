package com.talnolio.jrebel.remoting.event;

import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.net.RebelAction;

/**
 * Follows the steps of a {@link Transaction}.
 */
public interface EventListener {

  void transactionStarting();

  void transactionStarted();

  void transactionUploadBegins(Transaction transaction);

  void fileAdded(RebelAction action);

  void fileUploadStarting(RebelAction action);

  void fileUploaded(RebelAction action, boolean success);

  void commitStarting();

  void commited(boolean success);

  void rollbackStarting();

  void rolledBack(boolean success);

  void finished(boolean success);

  void synchronizationStarting();

  void synchronizationFinished();
}
