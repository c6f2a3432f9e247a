package org.zeroturnaround.javarebel.jdbc;

/**
 * Counts the JDBC queries of a request for the listeners.
 */
public interface JdbcIntegration {

  void notifyListeners(int queries);

  boolean addListener(JdbcIntegrationListener listener);

  boolean removeListener(JdbcIntegrationListener listener);
}
