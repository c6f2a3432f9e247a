package com.talnolio.http.proxy;

import com.talnolio.http.ProxyProvider;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class ProxyInitializerImpl implements ProxyInitializer {

  public HttpProxyHolder create(ProxySource.Destination target) {
    ProxyProvider proxyProvider = JRebelClientAdapter.getInstance().getClientSettings().getProxyProvider();
    return new HttpProxyHolder(target, proxyProvider, ProxySource.Context.IDE);
  }

  @Override
  public String toString() {
    return "ProxyInitializerImpl{IDE instance}";
  }
}
