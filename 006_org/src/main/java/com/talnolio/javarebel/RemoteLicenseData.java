package com.talnolio.javarebel;

/**
 * The fields of a remote machine's licence, as the remote agent reports them (numbers as text).
 */
public interface RemoteLicenseData {

  String getValidFromMillis();

  String getValidUntilMillis();

  String getLicenseId();

  String getTypeId();

  String getSourceId();

  String getLicenseeName();

  String getComment();

  String getOrganization();

  String getProduct();

  String getZeroId();

  String getOrderId();

  String getEmail();

  String getUserName();
}
