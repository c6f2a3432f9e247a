/*
 * Picks, once per instance, which of three proxy sources to use: none, the holder's configured
 * proxy, or the JVM's system proxy. It then serves proxy hosts and credentials from the chosen
 * source. On the first getProxyFor call it reads the previously preferred type from preferences
 * and gathers each source that yields a proxy for the URL, with the preferred one first. It
 * validates them in that order with a ProxyValidator and falls back to NO_PROXY if none passes.
 * The choice is written back to preferences together with whether stored credentials exist for the
 * chosen proxy host, and getAuthenticationFor reads the chosen type without selecting one.
 */
package com.talnolio.http;

import com.talnolio.http.proxy.HttpProxyHolder;
import com.talnolio.http.proxy.NoProxyProvider;
import com.talnolio.http.proxy.PreferencesAuthProvider;
import com.talnolio.http.proxy.ProxySource;
import com.talnolio.http.proxy.ProxyType;
import com.talnolio.http.proxy.ProxyValidator;
import com.talnolio.javarebel.conf.RebelFileLayout;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.apache.hc.core5.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

/* Logic for selecting best Proxy type from available ProxyProviders
 * For return best proxy settings for host via getProxyFor() method
 */
public class ProxySelector implements ProxyProvider {
  private static final Logger log = LoggerFactory.getLogger(ProxySelector.class);

  /**
   * One provider per ProxyType, filled in the constructor and not changed afterwards.
   */
  private final EnumMap<ProxyType, ProxyProvider> availableProviders = new EnumMap<ProxyType, ProxyProvider>(ProxyType.class);
  private final int validatorTimeout;
  /**
   * Null until the first selection; once set, every lookup uses this type.
   */
  private final AtomicReference<ProxyType> theChosenOne = new AtomicReference<ProxyType>(null);
  private final ProxySource source;

  public ProxySelector(HttpProxyHolder proxyHolder)
  {
    // Proxy validation gets a default timeout of 5000 milliseconds.
    this(5000, proxyHolder);
  }

  private ProxySelector(int validatorTimeout, HttpProxyHolder proxyHolder)
  {
    if(proxyHolder == null) throw new IllegalArgumentException("Proxy holder is missing.");

    availableProviders.put(ProxyType.NO_PROXY, new NoProxyProvider());
    availableProviders.put(ProxyType.IDE_PROXY, proxyHolder.getProxy());
    availableProviders.put(ProxyType.SYSTEM_PROXY, new JVMProxyProvider());
    source = proxyHolder.getSource();
    this.validatorTimeout = validatorTimeout;
  }

  /**
   * Simply returns chosen ProxyProvider::getProxyFor(), a new logic is run only if no proxy type has been chosen yet.
   * @param url Host url to get proxy for.
   * @return Best found proxy settings; null in case if no proxy is needed for connection
   */
  @Override
  public HttpHost getProxyFor(URI url)
  {
    log.debug("getProxyFor {}", url);
    // The first call may block while proxies are validated; later calls go straight to the chosen
    // provider.
    return availableProviders.get(getChosenType(url)).getProxyFor(url);
  }

  @Override
  public PasswordAuthentication getAuthenticationFor(HttpHost host)
  {
    log.debug("getAuthenticationFor {}:{}", host);
    return availableProviders.get(theChosenOne.get()).getAuthenticationFor(host);
  }

  private ProxyType getChosenType(URI url)
  {
    ProxyType type = theChosenOne.get();
    if (type != null) return type;

    type = selectValidProxy(url);
    theChosenOne.set(type);
    return type;
  }

  private synchronized ProxyType selectValidProxy(URI url)
  {
    log.debug("selectValidProxy {}", url);
    ProxyType saved = readPreferred();
    ProxyType type = selectProvider(saved, url);
    // Preferences are written only when the selection differs from the stored value.
    if (saved != type) {
      log.debug("Save preferred Proxy type {}", type);
      savePreferred(type);
    }
    return type;
  }

  @Nonnull
  private ProxyType selectProvider(ProxyType saved, URI url) {
    // The stored password flag is cleared on every selection and rewritten only when a validated
    // provider returns a proxy host.
    clearSourceHasPassword();
    Map<ProxyType, ProxyProvider> settings = collectConfiguredSettings(saved, url);
    log.debug("selectProvider {}", settings);
    // Validation is skipped when no proxy was found or only NO_PROXY was kept from preferences.
    if (settings.isEmpty() || Collections.singleton(ProxyType.NO_PROXY).equals(settings.keySet())) {
      log.debug("No proxy settings found, use {} without validation", settings);
      return ProxyType.NO_PROXY;
    }
    return getFirstValidType(settings, url);
  }

  private Map<ProxyType, ProxyProvider> collectConfiguredSettings(final ProxyType saved, final URI url) {
    Map<ProxyType, ProxyProvider> settings = new LinkedHashMap<ProxyType, ProxyProvider>();

    // The saved type is inserted first so it is validated first; it is kept only if it is NO_PROXY
    // or still yields a proxy for this URL.
    if (saved != null) {
      ProxyProvider proxySettings = availableProviders.get(saved);
      if (saved == ProxyType.NO_PROXY || proxySettings.getProxyFor(url) != null) {
        log.debug("Preferred proxy type is {}, settings are: {}", saved, proxySettings);
        settings.put(saved, proxySettings);
      }
    }

    // Each other type that yields a proxy is added; re-putting the saved type keeps its first
    // position, because LinkedHashMap keeps the original insertion order.
    for (ProxyType type: EnumSet.complementOf(EnumSet.of(ProxyType.NO_PROXY))) {
      ProxyProvider proxySettings = availableProviders.get(type);
      if (proxySettings.getProxyFor(url) != null) {
        log.debug("New proxy settings found for type {}, settings are: {}", type, proxySettings);
        settings.put(type, proxySettings);
      }
    }
    return settings;
  }

  private ProxyType getFirstValidType(final Map<ProxyType, ProxyProvider> settings, URI url) {
    ProxyValidator validator = createValidator(url);
    // Holds proxy hosts that already failed, so a second type pointing at the same host is not
    // validated again; for example, IDE and system proxies both giving proxy:8080 are checked
    // once.
    Set<HttpHost> alreadyValidated = new HashSet<HttpHost>();
    for (Map.Entry<ProxyType, ProxyProvider> entry : settings.entrySet()) {
      ProxyProvider proxyProvider = entry.getValue();
      HttpHost proxyHost = proxyProvider.getProxyFor(url);

      if (alreadyValidated.contains(proxyHost))
        continue;

      if (validator.validateSettings(proxyProvider)) {
        log.debug("Using Proxy type {}", entry.getKey());
        saveSourceHasPassword(proxyProvider, url);
        return entry.getKey();
      } else {
        alreadyValidated.add(proxyHost);
      }
    }
    log.debug("Using fallback Proxy type (NO_PROXY)");
    return ProxyType.NO_PROXY;
  }

  /**
   * Protected so a subclass can supply a different validator.
   */
  protected ProxyValidator createValidator(URI url) {
    return new ProxyValidator(url, validatorTimeout);
  }

  private void savePreferred(ProxyType proxyType) {
    prefs().put(source.getMetricsName(), proxyType.name());
  }

  private void clearSourceHasPassword() {
    prefs().remove(source.getMetricsPasswordName());
  }

  private void saveSourceHasPassword(ProxyProvider proxySettings, URI url) {
    HttpHost host = proxySettings.getProxyFor(url);
    if (host != null) {
      // Checks only whether credentials are stored in preferences for the host, not whether they
      // work.
      boolean hasAuth = (new PreferencesAuthProvider().getAuthenticationFor(host) != null);
      log.debug("Saving password existence for: {}, host: {}, auth: {}", source, host, hasAuth);
      prefs().putBoolean(source.getMetricsPasswordName(), hasAuth);
    }
  }

  private ProxyType readPreferred() {
      return ProxyType.getProxyType(prefs().get(source.getMetricsName()));
  }

  private Preferences prefs() {
    // The Preferences instance is requested again on every access, using the preferred metadata
    // directory.
    return PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
  }

	@Override
	public String toString() {
		return "ProxySelector{" +
			"validatorTimeout=" + validatorTimeout +
			", theChosenOne=" + theChosenOne +
			", source=" + source +
			'}';
	}
}
