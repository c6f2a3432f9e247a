package com.talnolio.http;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.util.List;

import org.apache.hc.core5.http.HttpHost;

/** The JVM's proxy settings (java.net.ProxySelector: -Dhttp.proxyHost, system proxies) with -Dhttp.proxyUser/Password. */
public class JVMProxyProvider implements ProxyProvider {

  public HttpHost getProxyFor(URI url) {
    java.net.ProxySelector selector = java.net.ProxySelector.getDefault();
    List<Proxy> proxies = selector == null ? null : selector.select(url);
    if (proxies != null) {
      for (Proxy proxy : proxies) {
        if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
          InetSocketAddress address = (InetSocketAddress) proxy.address();
          return new HttpHost(address.getHostString(), address.getPort());
        }
      }
    }
    return null;
  }

  public PasswordAuthentication getAuthenticationFor(HttpHost host) {
    String user = System.getProperty("http.proxyUser");
    String password = System.getProperty("http.proxyPassword");
    return user == null || password == null ? null : new PasswordAuthentication(user, password.toCharArray());
  }
}
