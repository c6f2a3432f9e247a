package org.zeroturnaround.javarebel.jdbc;

/**
 * Listens to the JDBC query counts of {@link JdbcIntegration}.
 */
public interface JdbcIntegrationListener {
}
