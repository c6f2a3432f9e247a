/*
 * Holds a broker connection's settings (URL, auth token, SSL verification flag, pinned
 * fingerprint, PEM certificate path and an optional custom trust manager) and turns them into a
 * TrustManager and a Netty client SslContext. The Builder, the static from factories and the
 * private constructors all compute the trust manager once, at construction. cloneWithNewPath only
 * swaps the URL and reuses the source's trust manager. URL helpers derive the WebSocket form, the
 * broker base URL and the effective port from the stored URI. getTrustAnchors and
 * getTrustAnchorsPem expose the same certificate sources for callers that need them as
 * certificates or PEM text.
 */
package com.talnolio.broker.agent;

import com.talnolio.broker.agent.log.ConsoleLogger;
import com.talnolio.broker.agent.log.NopConsoleLogger;
import com.talnolio.broker.agent.ssl.BundleX509TrustManagerFactory;
import com.talnolio.broker.agent.ssl.CompositeX509TrustManager;
import com.talnolio.broker.agent.util.SslUtil;
import com.talnolio.jrebel.bundled.io.netty.handler.ssl.SslContext;
import com.talnolio.jrebel.bundled.io.netty.handler.ssl.SslContextBuilder;
import com.talnolio.jrebel.bundled.io.netty.handler.ssl.util.FingerprintTrustManagerFactory;
import com.talnolio.jrebel.bundled.io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class BrokerConnectionConfig{

    public static final Logger log = LoggerFactory.getLogger(BrokerConnectionConfig.class);
    private final URI url;
    private final String authToken;
    private final boolean verifySsl;

    private final String fingerprint;
    private final Path certPath;

    /**
     * Built once by createTrustManager from the fields above and shared with every clone made by
     * cloneWithNewPath, so getSslContext never rebuilds it.
     */
    private final TrustManager trustManager;
    private final X509TrustManager customTrustManger;


    /**
     * Delegates to the Builder constructor, so the trust manager is derived with the builder's
     * defaults for token, fingerprint and cert path.
     */
    private BrokerConnectionConfig(URI url, boolean verifySsl) {
        this(builder()
                .url(url)
                .verifySsl(verifySsl));

    }

    private BrokerConnectionConfig(URI url, String token, boolean verifySsl) {
        this(builder()
                .url(url)
                .token(token)
                .verifySsl(verifySsl));
    }

    private BrokerConnectionConfig(URI url, String token, String fingerprint) {
        this(builder()
                .url(url)
                .token(token)
                .fingerprintHash(fingerprint));
    }

    private BrokerConnectionConfig(Builder builder) {
        this.url = builder.url;
        this.authToken = builder.token;
        this.verifySsl = builder.verifySsl;
        this.fingerprint = builder.fingerprintHash;
        this.certPath = builder.certPath;
        this.customTrustManger = builder.customTrustManger;
        this.trustManager = createTrustManager(verifySsl, fingerprint, certPath, customTrustManger);
    }

    /**
     * Copy constructor used by cloneWithNewPath; the second parameter is the source config. It
     * reuses the already built trust manager instead of calling createTrustManager, so the PEM
     * file is not read again.
     */
    private BrokerConnectionConfig(URI newUrl, BrokerConnectionConfig token) {
        this.url = newUrl;
        this.authToken = token.authToken;
        this.verifySsl = token.verifySsl;
        this.fingerprint = token.fingerprint;
        this.certPath = token.certPath;
        this.customTrustManger = token.customTrustManger;
        this.trustManager = token.trustManager;
    }

    private BrokerConnectionConfig(URI url, String authToken, boolean verifySsl, String fingerprint, Path certPath) {
        this.url = url;
        this.authToken = authToken;
        this.verifySsl = verifySsl;
        this.fingerprint = fingerprint;
        this.certPath = certPath;
        this.customTrustManger = null; // Always null
        this.trustManager = createTrustManager(verifySsl, fingerprint, certPath, customTrustManger);
    }

    /**
     * Picks one strategy in priority order. Disabled verification uses Netty's insecure manager. A
     * fingerprint pins the certificate and ignores certPath and the custom manager. Otherwise the
     * custom manager, the PEM bundle and the platform default are combined in that order into a
     * CompositeX509TrustManager. Example: verifySsl=true, no fingerprint, no custom manager and a
     * readable certPath give a composite of [PEM bundle, default].
     */
    private static TrustManager createTrustManager(boolean verifySsl, String fingerprintHash, Path certPath, X509TrustManager customTrustManger) {
        if (!verifySsl) {
            return InsecureTrustManagerFactory.INSTANCE.getTrustManagers()[0];
        }
        if (fingerprintHash != null) {
            FingerprintTrustManagerFactory factory = createFingerprintTrustManagerFactory(fingerprintHash);
            return factory.getTrustManagers()[0];
        }

        List<X509TrustManager> trustManagers = new ArrayList<>();
        if (customTrustManger != null) {
            trustManagers.add(customTrustManger);
        }
        // A missing or unreadable file is skipped, and a file that fails to parse only logs a
        // warning, so a bad certPath falls back to the remaining managers instead of failing
        // construction.
        if (certPath != null && Files.isReadable(certPath)) {
            try {
                trustManagers.add(BundleX509TrustManagerFactory.createX509TrustManager(
                        SslUtil.loadPEMCertificates(certPath)));
            } catch (Exception e) {
                log.warn("Failed to load PEM certificates from {}", certPath, e);
            }
        }
        X509TrustManager defaultTrustManager = getDefaultTrustManager();
        if (defaultTrustManager != null) {
            trustManagers.add(defaultTrustManager);
        }
        // Reached only when there is no custom manager, no usable PEM bundle and the platform
        // default could not be loaded.
        if (trustManagers.isEmpty()) {
            throw new RuntimeException("No trust manager found");
        }
        return new CompositeX509TrustManager(trustManagers.toArray(new X509TrustManager[0]));
    }

    public URI getUrl() {
        return url;
    }

    public URI getWsUrl() {
        if (isWsUrl()) {
            return url;
        }
        try { // Replacing http with ws and https with wss
            return new URI(url.getScheme().equalsIgnoreCase("http") ? "ws" : "wss",
                    url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getFragment());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public URI getBrokeUrl() {
        String path = url.getPath();
        if (path == null || !path.endsWith("/ide/connect")) {
            return url;
        }
        String newPath = path.endsWith("/ide/connect")
                ? path.substring(0, path.length() - "/ide/connect".length())
                : path;

        return cloneWithNewPath(newPath).getUrl();
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getHostname() {
        return url.getHost();
    }

    public boolean isSecured() {
        return "wss".equalsIgnoreCase(url.getScheme()) || "https".equalsIgnoreCase(url.getScheme());
    }

    public boolean isWsUrl() {
        return "ws".equalsIgnoreCase(url.getScheme()) || "wss".equalsIgnoreCase(url.getScheme());
    }


    /**
     * With no explicit port, the fallback is 443 for https or wss and 80 for every other scheme.
     */
    public int getPort() {
        return url.getPort() == -1 ? (isSecured() ? 443 : 80) : url.getPort();
    }
    public boolean isVerifySsl() {
        return verifySsl;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public Path getCertPath() {
        return certPath;
    }

    public String getConnectionDescriptionString(){
        return getConnectionDescriptionString("");
    }
    /**
     * The prefix goes before every key, including the first, so ", " yields "Broker connection
     * details, url=...". The token is always masked, and verifySsl appears only when it is false.
     */
    public String getConnectionDescriptionString(String prefix){
        StringBuilder sb = new StringBuilder();
        sb.append("Broker connection details").append(prefix).append("url=").append(url);
        if (authToken != null) {
            sb.append(prefix).append("authToken=").append("****");
        }
        if (!verifySsl) {
            sb.append(prefix).append("verifySsl=").append(verifySsl);
        }
        if (certPath != null) {
            sb.append(prefix).append("certPath=").append(certPath);
        }
        if (fingerprint != null) {
            sb.append(prefix).append("fingerprint=").append(fingerprint);
        }
        return sb.toString();
    }

    public TrustManager getTrustManager() {
        return trustManager;
    }

    /**
     * Collects the same sources that createTrustManager combines in its composite case, but it
     * ignores verifySsl and fingerprint and reads the PEM file again on each call. Load failures
     * are logged and skipped, so the list can be empty.
     */
    public List<X509Certificate> getTrustAnchors() {
        List<X509Certificate> anchors = new ArrayList<>();
        if (customTrustManger != null) {
            anchors.addAll(Arrays.asList(customTrustManger.getAcceptedIssuers()));
        }
        if (certPath != null && Files.isReadable(certPath)) {
            try {
                anchors.addAll(SslUtil.loadPEMCertificates(certPath));
            } catch (Exception e) {
                log.warn("Failed to load PEM certificates from {}", certPath, e);
            }
        }
        X509TrustManager defaultTrustManager = getDefaultTrustManager();
        if (defaultTrustManager != null) {
            anchors.addAll(Arrays.asList(defaultTrustManager.getAcceptedIssuers()));
        }
        return anchors;
    }
    /**
     * Each call repeats the file read and the default trust store load. The elapsed time is logged
     * in whole milliseconds, using integer division of nanoseconds.
     */
    public String getTrustAnchorsPem() {
        long start = System.nanoTime();
        String pem = SslUtil.toPem(getTrustAnchors());
        log.debug("Serialized trust anchors to PEM in {} ms", (System.nanoTime() - start) / 1000000);
        return pem;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Verification on and no token.
     */
    public static BrokerConnectionConfig from(URI url) {
        return from(url, true);
    }

    public static BrokerConnectionConfig from(URI url, boolean verifySsl) {
        return new BrokerConnectionConfig(url, verifySsl);
    }

    public static BrokerConnectionConfig from(URI url, String authToken) {
        return from(url, authToken, true);
    }

    /**
     * Uses the five-argument constructor rather than the Builder, with verification forced on and
     * no cert path, so the fingerprint becomes a SHA-256 pin.
     */
    public static BrokerConnectionConfig from(URI url, String authToken, String fingerprintHash) {
        return new BrokerConnectionConfig(url, authToken, true, fingerprintHash, null);
    }

    public static BrokerConnectionConfig from(URI url, String authToken, boolean verifySsl) {
        return new BrokerConnectionConfig(url, authToken, verifySsl);
    }
    public static BrokerConnectionConfig from(URI url, String authToken, Path certPath){
        return new BrokerConnectionConfig(url, authToken, true, null, certPath);
    }

    public BrokerConnectionConfig cloneWithNewPath(String newPath){
        try {
            URI newUrl = new URI(url.getScheme(), null, url.getHost(), url.getPort(), newPath, null, null);
            return new BrokerConnectionConfig(newUrl, this);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Initialising with a null KeyStore makes JSSE load the platform's default trust store. The
     * method returns the first X509TrustManager, or null when there is none or loading fails, and
     * does not throw for these two exceptions.
     */
    public static X509TrustManager getDefaultTrustManager() {
        try {
            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = null;
            tmf = TrustManagerFactory.getInstance(algorithm);
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
            return null;
        } catch (NoSuchAlgorithmException e) {
            log.warn("Failed to get default trust manager", e);
            return null;
        } catch (KeyStoreException e) {
            log.warn("Failed to get default trust manager", e);
            return null;
        }
    }

    /**
     * Builds a new context on every call. When verification is off, the endpoint identification
     * algorithm is also cleared, so no hostname check is requested.
     */
    public SslContext getSslContext() {
        try {
            SslContextBuilder builder = SslContextBuilder
                    .forClient()
                    .trustManager(trustManager);
            if (!isVerifySsl()) {
                builder.endpointIdentificationAlgorithm(null);
            }

            return builder.build();
        } catch (SSLException e) {
            throw new RuntimeException("Failed to create SSL context", e);
        }
    }

    /**
     * The pinned value must be a SHA-256 digest of the server certificate.
     */
    private static FingerprintTrustManagerFactory createFingerprintTrustManagerFactory(String fingerprintHash) {
        return FingerprintTrustManagerFactory.builder("SHA-256").fingerprints(fingerprintHash).build();
    }

    /**
     * The private constructor reads these fields directly in build and creates the trust manager
     * there, so certificate files are read at build time. Defaults: verifySsl true and a no-op
     * console logger.
     */
    public static class Builder{

        private URI url;
        private String token;
        private ConsoleLogger consoleLogger = NopConsoleLogger.INSTANCE;
        private boolean verifySsl = true;
        private String fingerprintHash;
        private Path certPath;
        private X509TrustManager customTrustManger;

        public Builder url(URI url) {
            this.url = url;
            return this;
        }

        public Builder token(String token){
            this.token = token;
            return this;
        }

        public Builder consoleLogger(ConsoleLogger consoleLogger) {
            this.consoleLogger = consoleLogger;
            return this;
        }

        public Builder verifySsl(boolean verifySsl) {
            this.verifySsl = verifySsl;
            return this;
        }

        public Builder fingerprintHash(String fingerprintHash) {
            this.fingerprintHash = fingerprintHash;
            return this;
        }

        public Builder certPath(Path certPath) {
            this.certPath = certPath;
            return this;
        }

        /**
         * Placed ahead of the PEM bundle and the default trust store in the composite. It is
         * ignored when verifySsl is false or a fingerprint is set.
         */
        public Builder trustManager(X509TrustManager trustManger) {
            this.customTrustManger = trustManger;
            return this;
        }

        public BrokerConnectionConfig build(){
            return new BrokerConnectionConfig(this);
        }
    }
}
