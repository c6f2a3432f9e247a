package com.talnolio.jrebel.remoting.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha256 {

  public static byte[] digest(byte[] data) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
