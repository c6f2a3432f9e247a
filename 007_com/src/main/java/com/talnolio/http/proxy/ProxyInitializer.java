package com.talnolio.http.proxy;

/** Creates the proxy holder of a destination; the IDE side's is ProxyInitializerImpl, loaded by name. */
public interface ProxyInitializer {

  HttpProxyHolder create(ProxySource.Destination destination);
}
