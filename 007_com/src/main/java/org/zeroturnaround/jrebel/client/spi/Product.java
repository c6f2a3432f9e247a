/*
 * Lists the kinds of host a client settings object can report as its product.
 */
package org.zeroturnaround.jrebel.client.spi;

public enum Product {
  ECLIPSE, INTELLIJ, NETBEANS, JDEVELOPER, STANDALONE, VSCODE
}
