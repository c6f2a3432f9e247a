package com.talnolio.http;

import java.net.PasswordAuthentication;
import java.net.URI;

import org.apache.hc.core5.http.HttpHost;

/** The proxy to reach a URL through, and the credentials for a proxy. */
public interface ProxyProvider {

  /** @return the proxy for the URL, {@code null} for a direct connection */
  HttpHost getProxyFor(URI url);

  /** @return the credentials for the proxy, {@code null} if none */
  PasswordAuthentication getAuthenticationFor(HttpHost host);
}
