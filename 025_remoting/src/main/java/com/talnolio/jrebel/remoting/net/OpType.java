package com.talnolio.jrebel.remoting.net;

/**
 * Kind of change a {@link RebelAction} sends to the remote server.
 */
public enum OpType {
  fileAdded,
  fileModified,
  fileDeleted
}
