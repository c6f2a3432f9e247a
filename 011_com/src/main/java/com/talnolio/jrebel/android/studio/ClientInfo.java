package com.talnolio.jrebel.android.studio;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Who asks the license server for a lease: the product (or group), the user's e-mail and login name; the guid names
 * this user on this machine.
 */
public class ClientInfo {

  private final String product;
  private final String email;
  private final String username;

  public ClientInfo(String product, String email, String username) {
    this.product = product;
    this.email = email;
    this.username = username;
  }

  public String getGuid() {
    return UUID.nameUUIDFromBytes((product + ';' + username).getBytes(StandardCharsets.UTF_8)).toString();
  }

  public String getDefinedUserId() {
    return email;
  }

  public String getUsername() {
    return username;
  }
}
