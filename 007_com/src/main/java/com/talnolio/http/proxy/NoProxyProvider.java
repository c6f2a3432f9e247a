package com.talnolio.http.proxy;

import com.talnolio.http.ProxyProvider;

import java.net.PasswordAuthentication;
import java.net.URI;

import org.apache.hc.core5.http.HttpHost;

/** Direct connections: no proxy, no credentials. */
public class NoProxyProvider implements ProxyProvider {

  public HttpHost getProxyFor(URI url) {
    return null;
  }

  public PasswordAuthentication getAuthenticationFor(HttpHost host) {
    return null;
  }
}
