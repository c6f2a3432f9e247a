/*
 * Classifies an email address as internal when it equals one of a fixed list of addresses or ends
 * with one of a fixed list of domains; the public checks return that test or its negation, plus a
 * separate exact comparison with one android account address.
 */
package com.talnolio.jrebel.android;

public final class InternalUsers {

  private static final String[] DOMAINS = new String[] {
      "company.example",
      "company-ee.example",
      "short.example",
      "labs.example",
      "product.example",
  };

  private static final String[] EMAILS = new String[] {
      "user.one@mail.example",
      "user.two@mail.example",
      "user.three@mail.example",
      "user.four@mail.example",
      "user.five@mail.example",
      "user.six@mail.example",
      "user.seven@mail.example",
      "user.eight@mail.example",
      "user.nine@mail.example",
      "user.ten@mail.example",
      "user.eleven@mail.example",
  };

  public static boolean isNotAndroidAccount(String email) {
    // Exact comparison with one address; a null email counts as not that account.
    return !"android@company.example".equals(email);
  }

  public static boolean isNotInternal(String email) {
    return !matchesInternalAddress(email);
  }

  public static boolean isNotInternalEmail(String email) {
    return !matchesInternalAddress(email);
  }

  public static boolean isInternal(String email) {
    return matchesInternalAddress(email);
  }

  private static boolean matchesInternalAddress(String email) {

    // Exact addresses are checked first, then domain suffixes; matching is case-sensitive and the
    // email must not be null.
    for (String emailAddr : EMAILS) {
      if (email.equals(emailAddr)) {
        return true;
      }
    }

    for (String domain : DOMAINS) {
      if (email.endsWith(domain)) {
        return true;
      }
    }

    return false;
  }
}
