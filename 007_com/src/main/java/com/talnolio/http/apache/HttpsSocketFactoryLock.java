package com.talnolio.http.apache;

import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;

import org.apache.hc.client5.http.socket.LayeredConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.ssl.TrustStrategy;

/** Builds HTTPS socket factories one at a time (the SSL context set-up is not safe to run concurrently). */
public final class HttpsSocketFactoryLock {

  public static synchronized LayeredConnectionSocketFactory getFactory(TrustStrategy trustStrategy, HostnameVerifier verifier,
                                                                       KeyStore trustStore) throws Exception {
    return SSLConnectionSocketFactoryBuilder.create()
        .setSslContext(SSLContexts.custom().loadTrustMaterial(trustStore, trustStrategy).build())
        .setHostnameVerifier(verifier)
        .build();
  }
}
