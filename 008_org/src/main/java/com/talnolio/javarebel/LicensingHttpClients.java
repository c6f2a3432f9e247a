package com.talnolio.javarebel;

import com.talnolio.http.HttpClientHelper;
import com.talnolio.http.ProxyProvider;
import com.talnolio.javarebel.conf.LicensingConf;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

/**
 * The HTTP client the licence server is reached with, through the proxy the user chose.
 */
final class LicensingHttpClients {

  private static final int TIMEOUT_MILLIS = 30000;

  static CloseableHttpClient createHttpClient(ProxyProvider proxyProvider) {
    return HttpClientHelper.defaultClient(TIMEOUT_MILLIS, proxyProvider).setUserAgent(LicensingConf.getUserAgent()).build();
  }
}
