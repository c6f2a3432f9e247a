/*
 * Builds Apache HttpClient 5 client builders that time out after a given number of milliseconds,
 * route through whatever proxy a ProxyProvider returns for each target URI, and answer proxy
 * authentication challenges. Credentials come first from a preferences-backed store and otherwise
 * from the ProxyProvider. Each credential handed out is remembered in a per-client map keyed by
 * proxy host name and port. A wrapped authentication strategy reads that map to report success to
 * the storage once an auth response is generated, and reports failure when generation throws or a
 * scheme says its challenge is complete. saveAuth expects the credentials provider to have filled
 * the map for that host first.
 */
package com.talnolio.http;

import com.talnolio.http.apache.HttpsSocketFactoryLock;
import com.talnolio.http.apache.ZTAllowAllHostVerifier;
import com.talnolio.http.proxy.PreferencesAuthProvider;
import com.talnolio.http.proxy.ProxyAuthStorage;
import com.talnolio.javarebel.conf.RebelConf;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.apache.hc.client5.http.AuthenticationStrategy;
import org.apache.hc.client5.http.auth.AuthChallenge;
import org.apache.hc.client5.http.auth.AuthScheme;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.AuthenticationException;
import org.apache.hc.client5.http.auth.ChallengeType;
import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.client5.http.auth.CredentialsProvider;
import org.apache.hc.client5.http.auth.MalformedChallengeException;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultAuthenticationStrategy;
import org.apache.hc.client5.http.impl.DefaultSchemePortResolver;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.impl.routing.DefaultRoutePlanner;
import org.apache.hc.client5.http.routing.HttpRoutePlanner;
import org.apache.hc.client5.http.socket.LayeredConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.ssl.TrustStrategy;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class that provides default request configuration for HttpClientBuilder
 */
public abstract class HttpClientHelper {
  private static final Logger log = LoggerFactory.getLogger(HttpClientHelper.class);

  /**
   * @param timeoutMilles     request timeout
   * @param proxyProvider     provides proxy auth info for host get request
   * @return                  client builder
   */
  public static HttpClientBuilder defaultClient(int timeoutMilles,
                                                @Nonnull final ProxyProvider proxyProvider) {
    // Passes forceHttpsCertValidation as false, so the rebel.disable_https_certificate_validation
    // setting alone decides which SSL socket factory is built.
    return defaultClient(timeoutMilles, proxyProvider, false);
  }

  /**
   * @param forceHttpsCertValidation validate HTTPS certificates even where rebel.disable_https_certificate_validation is set
   */
  public static HttpClientBuilder defaultClient(int timeoutMilles,
                                                @Nonnull final ProxyProvider proxyProvider,
                                                boolean forceHttpsCertValidation) {
    assert proxyProvider != null;

    /*
      `cache` - map to store valid auth data for this client
      if authSucceeded, it will be saved to `authProvider` later
     */
    final Map<HttpHost, PasswordAuthentication> cache = new ConcurrentHashMap<HttpHost, PasswordAuthentication>();
    final PreferencesAuthProvider authProvider = new PreferencesAuthProvider();
    // authStorage is either the preferences store alone, or an adapter that also notifies the
    // proxyProvider when it implements ProxyAuthStorage.
    final ProxyAuthStorage authStorage = createAuthStorage(proxyProvider, authProvider);

    // One timeout serves as socket read timeout, connection time-to-live, connect timeout and
    // response timeout; for example, 5000 gives five seconds for each of them.
    final Timeout timeout = Timeout.ofMilliseconds(timeoutMilles);

    PoolingHttpClientConnectionManager cm = PoolingHttpClientConnectionManagerBuilder.create()
        .setSSLSocketFactory(createSslSocketFactory(forceHttpsCertValidation))
        .setDefaultSocketConfig(SocketConfig.custom()
            .setSoTimeout(timeout)
            .build())
        .setConnectionTimeToLive(timeout)
        .build();

    // The credentials provider and the auth strategy receive the same cache, which is how the
    // credentials chosen for a proxy reach success and failure reporting.
    return HttpClientBuilder.create()
            .setConnectionManager(cm)
            .setDefaultRequestConfig(RequestConfig.custom()
                    .setConnectTimeout(timeout)
                    .setResponseTimeout(timeout)
                    .build())
            .setRoutePlanner(getProxyRoutePlanner(proxyProvider))
            .setDefaultCredentialsProvider(proxyCredentialsProvider(proxyProvider, authProvider, cache))
            .setProxyAuthenticationStrategy(proxyAuthStrategy(authStorage, cache));
  }

  /**
   * Returns authProvider itself when the proxy provider cannot record outcomes; otherwise returns
   * an adapter that forwards each success or failure first to the preferences store and then to
   * the provider, so both see the same outcome.
   */
  private static ProxyAuthStorage createAuthStorage(final ProxyProvider proxyProvider, final PreferencesAuthProvider authProvider) {
    if (!(proxyProvider instanceof ProxyAuthStorage))
      return authProvider;
    final ProxyAuthStorage ideAuth = (ProxyAuthStorage) proxyProvider;

    return new ProxyAuthStorage() {
      @Override
      public void authSucceeded(HttpHost host, PasswordAuthentication auth) {
        authProvider.authSucceeded(host, auth);
        ideAuth.authSucceeded(host, auth);
      }

      @Override
      public void authFailed(HttpHost host) {
        authProvider.authFailed(host);
        ideAuth.authFailed(host);
      }
    };
  }

  private static LayeredConnectionSocketFactory createSslSocketFactory(boolean forceHttpsCertValidation) {
    // The system default SSL context is used when validation is forced, or when the configuration
    // flag is absent or false, since its default here is false.
    if (forceHttpsCertValidation || !RebelConf.getBooleanOrDefault("rebel.disable_https_certificate_validation", false)) {
      return SSLConnectionSocketFactoryBuilder.create().setSslContext(SSLContexts.createSystemDefault()).build();
    }

    TrustStrategy trustStrategy = new TrustStrategy() {
      public boolean isTrusted(X509Certificate[] chain, String authType) {
        return true;
      }
    };

    try {
      return HttpsSocketFactoryLock.getFactory(trustStrategy, ZTAllowAllHostVerifier.INSTANCE, createDummyKeystore());
    } catch (Exception e) {
      log.warn("SocketFactory creation failed", e);
      return null;
    }
  }

  private static KeyStore createDummyKeystore() {
    try {
      final KeyStore dummyKeyStore = KeyStore.getInstance("jks");
      // Loading with a null stream and a null password initialises an empty key store, which
      // KeyStore requires before the instance can be used.
      dummyKeyStore.load(null, null);
      return dummyKeyStore;
    } catch (Exception e) {
      log.warn("Keystore creation failed", e);
      return null;
    }
  }

  /**
   * Overrides only the choice of proxy: each target host is turned into a URI and passed to the
   * provider, and a null result means DefaultRoutePlanner connects directly.
   */
  private static HttpRoutePlanner getProxyRoutePlanner(final ProxyProvider proxyProvider) {
    return new DefaultRoutePlanner(DefaultSchemePortResolver.INSTANCE) {
      @Override
      public HttpHost determineProxy(HttpHost target, HttpContext context) throws HttpException {
        URI uri = URI.create(target.toURI());
        return proxyProvider.getProxyFor(uri);
      }
    };
  }

  private static CredentialsProvider proxyCredentialsProvider(final ProxyProvider proxyProvider,
                                                              final PreferencesAuthProvider authProvider,
                                                              final Map<HttpHost, PasswordAuthentication> cache) {
    return new CredentialsProvider() {
      public Credentials getCredentials(AuthScope authscope, HttpContext context) {
        log.debug("ProxyProvider {} for authScope {}", proxyProvider, authscope);
        // The key uses only the host name and port from the auth scope, matching the keys built by
        // cachedHost in the strategy, so saveAuth can find the entry.
        HttpHost host = new HttpHost(authscope.getHost(), authscope.getPort());
        // Credentials stored in preferences win over those from the proxy provider; null from both
        // means no credentials are offered for this scope.
        PasswordAuthentication auth = getAuth(host);
        if (auth == null)
          return null;

        // Remembered so the auth strategy can report exactly these credentials as succeeded; a
        // later lookup for the same host overwrites the entry.
        cache.put(host, auth);
        // Logs only whether the password is non-empty, never the password itself.
        log.debug("CredentialsProvider with PasswordAuthentication: {}:{}", auth.getUserName(), auth.getPassword().length > 0);
        // NTLM gets domain-aware credentials; every other scheme gets a plain username and
        // password.
        if ("NTLM".equals(authscope.getSchemeName()))
            return toNtlmCredentials(auth);

        return new UsernamePasswordCredentials(auth.getUserName(), auth.getPassword());
      }

      private Credentials toNtlmCredentials(PasswordAuthentication auth) {
        if (auth.getUserName() == null || auth.getPassword() == null) {
          log.error("ntlm auth error", new IllegalArgumentException("username or password is null"));
          return null;
        }

        String user = auth.getUserName();
        // A user name is split at its first backslash, so CORP\alice gives domain CORP and user
        // alice; without a backslash no domain is passed.
        int slash = user.indexOf('\\');
        if (slash != -1) {
          String domain = user.substring(0, slash);
          String userWithoutDomain = user.substring(slash + 1);
          return new NTCredentials(userWithoutDomain, auth.getPassword(), null, domain);
        } else {
          return new NTCredentials(user, auth.getPassword(), null, null);
        }
      }


      private PasswordAuthentication getAuth(HttpHost host) {
        PasswordAuthentication auth = authProvider.getAuthenticationFor(host);
        if (auth != null)
          return auth;

        return proxyProvider.getAuthenticationFor(host);
      }
    };
  }

  /**
   * Wraps the default proxy auth schemes: cached auth data is reported as succeeded
   * once a response is generated, and reported as failed when generation fails
   * or the challenge is complete.
   */
  private static AuthenticationStrategy proxyAuthStrategy(final ProxyAuthStorage authProvider,
                                                          final Map<HttpHost, PasswordAuthentication> cache) {
    return new DefaultAuthenticationStrategy() {
      @Override
      public List<AuthScheme> select(ChallengeType challengeType, Map<String, AuthChallenge> challenges, HttpContext context) {
        // Each scheme the default strategy selects is wrapped in the same order; the wrapper
        // delegates every call and adds success and failure reporting.
        List<AuthScheme> rs = super.select(challengeType, challenges, context);
        List<AuthScheme> wrappedResults = new ArrayList<AuthScheme>(rs.size());
        for (final AuthScheme as : rs) {
          wrappedResults.add(new AuthScheme() {
            // Host of the most recent generateAuthResponse call, read when the challenge
            // completes; it stays null until a response has been generated.
            HttpHost latestHost = null;

            @Override
           public void processChallenge(AuthChallenge authChallenge, HttpContext context) throws MalformedChallengeException {
              as.processChallenge(authChallenge, context);
            }

            @Override
            public boolean isResponseReady(HttpHost host, CredentialsProvider credentialsProvider, HttpContext context) throws AuthenticationException {
              return as.isResponseReady(host, credentialsProvider, context);
            }

            @Override
            public boolean isConnectionBased() {
              return as.isConnectionBased();
            }

            @Override
            public boolean isChallengeComplete() {
              boolean isChallengeComplete = as.isChallengeComplete();
              // If no response was generated yet, latestHost is still null and authFailed receives
              // null.
              if (isChallengeComplete)
                clearAuth(latestHost);
              return isChallengeComplete;
            }

            @Override
            public String getRealm() {
              return as.getRealm();
            }

            @Override
            public Principal getPrincipal() {
              return as.getPrincipal();
            }

            @Override
            public String getName() {
              return as.getName();
            }

            @Override
            public String generateAuthResponse(HttpHost host, HttpRequest request, HttpContext context) throws AuthenticationException {
              try {
                // The host is reduced to name and port before use, so lookups hit the same key the
                // credentials provider wrote.
                latestHost = cachedHost(host);
                String responce = as.generateAuthResponse(host, request, context);
                // Success is recorded as soon as a response string is produced, before any reply
                // from the proxy has been seen.
                saveAuth(latestHost, responce);
                return responce;
              } catch (AuthenticationException e) {
                clearAuth(cachedHost(host));
                // Rethrown after the failure is recorded, so the client still handles the
                // exception.
                throw e;
              }
            }

            private void saveAuth(HttpHost host, String responce) {
              log.debug("Proxy auth maybe succeeded: {}, scheme: {}", host, as);
              // Relies on getCredentials having stored an entry for this host earlier in the same
              // exchange.
              PasswordAuthentication auth = cache.get(host);
              assert auth != null;
              authProvider.authSucceeded(host, auth);
            }

            private void clearAuth(HttpHost host) {
              log.debug("Proxy auth failed: {}, scheme: {}", host, as);
              authProvider.authFailed(host);
            }

            private HttpHost cachedHost(HttpHost host) {
              // Leaving out the scheme makes this key equal to the one built from an AuthScope's
              // host and port.
              return new HttpHost(host.getHostName(), host.getPort());
            }
          });
        }
        return wrappedResults;
      }
    };
  }
}
