package com.zt.jrebel.android.service;

import com.talnolio.jrebel.android.util.ExpectedServiceException;

/**
 * Expected-service exception whose message is s followed by a fixed request to run again.
 */
public class FileConflictException extends ExpectedServiceException {
  public FileConflictException(String s) {
    super(s + " Please run with JRebel for Android again.");
  }
}
