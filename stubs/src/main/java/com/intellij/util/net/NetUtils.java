package com.intellij.util.net;

import java.net.InetAddress;

/** Stand-in for IntelliJ IDEA's NetUtils. */
public class NetUtils {
  public static InetAddress getLoopbackAddress() {
    return InetAddress.getLoopbackAddress();
  }
}
