/*
 * Holds an email, a stored key, a client name and an incoming key, and provides helpers for
 * slash-separated paths. isChanged reports whether the incoming key differs from the stored one.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;

/**
 * JavaRebel LS credentials.
 * 
 */
public class Credentials2
{
  public String email;

  public String storedKey;

  public String clientName;

  public String incomingKey;

  public Credentials2()
  {
  }

  /**
   * Strips trailing slashes, then drops everything from the last slash on. For example, "a/b/c/"
   * becomes "a/b".
   */
  public static String parentPath(String token)
  {
    return StringUtils.substringBeforeLast(stripTrailingSlash(token), "/");
  }

  /**
   * Strips trailing slashes, then keeps only what follows the last slash. For example, "a/b/c/"
   * gives "c".
   */
  public static String lastSegment(String token)
  {
    return StringUtils.substringAfterLast(stripTrailingSlash(token), "/");
  }

  public static String stripTrailingSlash(String token)
  {
    return StringUtils.stripEnd(token, "/");
  }

  public Credentials2(String email, String storedKey, String clientName, String incomingKey)
  {
    this.email = email;
    this.storedKey = storedKey;
    this.clientName = clientName;
    this.incomingKey = incomingKey;
  }

  public boolean isChanged()
  {
    // StringUtils.equals treats two nulls as equal, so two null keys count as unchanged.
    return !StringUtils.equals(this.storedKey, this.incomingKey);
  }
}
