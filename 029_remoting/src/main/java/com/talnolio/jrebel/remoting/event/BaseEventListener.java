/*
 * Gives every listener callback an empty body, so a subclass overrides only the events it needs
 * and inherits no-ops for the rest.
 */
package com.talnolio.jrebel.remoting.event;

import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.net.RebelAction;

/**
 * Base listener, by default does nothing.
 */
public class BaseEventListener implements EventListener {

  public void transactionStarting() {}

  public void transactionUploadBegins(Transaction transaction) {}

  public void transactionStarted(boolean failsafe) {}

  public void fileAdded(String dir) {}

  public void fileUploadStarting(RebelAction data) {}

  public void fileUploaded(RebelAction data, boolean sentFilePerFile) {}

  public void commitStarting() {}

  public void commited(boolean failsafe) {}

  public void rollbackStarting() {}

  public void rolledBack(boolean failsafe) {}

  public void finished(boolean failsafe) {}

  public void synchronizationStarting() {}

  public void synchronizationFinished() {}

  /**
   * Both transactionStarted and fileAdded come in two overloads here, one per parameter list, and
   * each of them is empty as well.
   */
  public void transactionStarted() {}

  public void fileAdded(RebelAction fc) {}
}
