package com.talnolio.jrebel.remoting;

public enum AddFileResult {
  OK,
  NOT_CHANGED,
  ALREADY_IN_TRANSACTION
}
