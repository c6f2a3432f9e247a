package com.talnolio.broker.agent.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a certificate chain when one of its trust managers does.
 */
public class CompositeX509TrustManager implements X509TrustManager {

    private final X509TrustManager[] trustManagers;

    public CompositeX509TrustManager(X509TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkAny(tm -> tm.checkClientTrusted(chain, authType));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkAny(tm -> tm.checkServerTrusted(chain, authType));
    }

    private interface Check {
        void check(X509TrustManager tm) throws CertificateException;
    }

    private void checkAny(Check check) throws CertificateException {
        CertificateException last = null;
        for (X509TrustManager tm : trustManagers) {
            try {
                check.check(tm);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last != null ? last : new CertificateException("No trust manager");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager tm : trustManagers) {
            issuers.addAll(Arrays.asList(tm.getAcceptedIssuers()));
        }
        return issuers.toArray(new X509Certificate[0]);
    }
}
