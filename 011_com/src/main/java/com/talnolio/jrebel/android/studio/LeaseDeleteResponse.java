package com.talnolio.jrebel.android.studio;

/**
 * The license server's answer to returning an offline lease.
 */
public class LeaseDeleteResponse {
  public Long id;
}
