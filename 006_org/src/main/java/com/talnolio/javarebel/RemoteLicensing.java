package com.talnolio.javarebel;

/**
 * Licensing through a remote JRebel agent: the licence the remote machine holds.
 */
public final class RemoteLicensing {

  /** A licence held on the remote machine. */
  public interface RemoteLicence {

    RemoteLicenseData getData();
  }

  private RemoteLicensing() {
  }
}
