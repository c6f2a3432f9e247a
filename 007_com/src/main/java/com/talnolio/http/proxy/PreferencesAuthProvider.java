package com.talnolio.http.proxy;

import com.talnolio.javarebel.conf.RebelFileLayout;

import java.net.PasswordAuthentication;

import org.apache.hc.core5.http.HttpHost;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

/**
 * Proxy credentials that a proxy accepted, kept in the preferences (per proxy host and port) so that later
 * connections, and the agent's, use them again; credentials that fail are forgotten.
 */
public class PreferencesAuthProvider implements ProxyAuthProvider, ProxyAuthStorage {

  private static Preferences prefs() {
    return PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
  }

  private static String key(HttpHost host, String part) {
    return "proxy.auth." + host.getHostName() + ":" + host.getPort() + "." + part;
  }

  public PasswordAuthentication getAuthenticationFor(HttpHost proxy) {
    Preferences prefs = prefs();
    String user = prefs.get(key(proxy, "user"));
    String password = prefs.get(key(proxy, "password"));
    return user == null || password == null ? null : new PasswordAuthentication(user, password.toCharArray());
  }

  public void authSucceeded(HttpHost host, PasswordAuthentication auth) {
    prefs().run(new PreferencesTransaction()
        .put(key(host, "user"), auth.getUserName())
        .put(key(host, "password"), new String(auth.getPassword())));
  }

  public void authFailed(HttpHost host) {
    if (host != null) {
      prefs().run(new PreferencesTransaction().remove(key(host, "user")).remove(key(host, "password")));
    }
  }
}
