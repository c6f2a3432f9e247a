/*
 * Checked exception that extends RemotingDisabledException and takes only a message, so any
 * handler for RemotingDisabledException or its parents also catches it.
 */
package com.talnolio.javarebel.idea.plugin.remoting.exceptions;

public class JRebelFacetMissing extends RemotingDisabledException {
  public JRebelFacetMissing(String message) {
    super(message);
  }
}
