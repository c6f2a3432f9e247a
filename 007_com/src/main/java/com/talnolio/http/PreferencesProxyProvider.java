package com.talnolio.http;

import com.talnolio.http.proxy.ProxySource.Destination;
import com.talnolio.javarebel.conf.RebelFileLayout;

import java.net.PasswordAuthentication;
import java.net.URI;

import org.apache.hc.core5.http.HttpHost;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

/**
 * The proxy the IDE uses for a destination, saved in the preferences so that the agent's JVM uses the same one.
 */
public class PreferencesProxyProvider implements ProxyProvider {
  private final Destination destination;

  public PreferencesProxyProvider(Destination destination) {
    this.destination = destination;
  }

  private static Preferences prefs() {
    return PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
  }

  private static String key(Destination destination, String part) {
    return "proxy." + destination.metricsName + "." + part;
  }

  /** Saves the proxy for the destination; {@code null} saves a direct connection. */
  public static void saveProxySettings(HttpHost proxy, Destination destination) {
    Preferences prefs = prefs();
    if (proxy == null) {
      prefs.remove(key(destination, "host"));
      prefs.remove(key(destination, "port"));
    } else {
      prefs.put(key(destination, "host"), proxy.getHostName());
      prefs.putInt(key(destination, "port"), proxy.getPort());
    }
  }

  public HttpHost getProxyFor(URI url) {
    String host = prefs().get(key(destination, "host"));
    return host == null ? null : new HttpHost(host, prefs().getInt(key(destination, "port"), -1));
  }

  public PasswordAuthentication getAuthenticationFor(HttpHost host) {
    return null;
  }
}
