package com.talnolio.http.proxy;

import java.net.PasswordAuthentication;

import org.apache.hc.core5.http.HttpHost;

/** Told whether the credentials tried with a proxy were accepted. */
public interface ProxyAuthStorage {

  void authSucceeded(HttpHost host, PasswordAuthentication auth);

  void authFailed(HttpHost host);
}
