package com.talnolio.http.apache;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/** Accepts every host name: for the user's choice to turn HTTPS certificate validation off. */
public final class ZTAllowAllHostVerifier implements HostnameVerifier {
  public static final ZTAllowAllHostVerifier INSTANCE = new ZTAllowAllHostVerifier();

  private ZTAllowAllHostVerifier() {
  }

  public boolean verify(String hostname, SSLSession session) {
    return true;
  }
}
