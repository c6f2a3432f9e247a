package com.talnolio.http.proxy;

import java.util.Locale;

/**
 * Kind of proxy a connection went through; kept in the preferences by its name, reported by its metrics name.
 */
public enum ProxyType {
  NO_PROXY, IDE_PROXY, SYSTEM_PROXY;

  /** The type stored under this name, {@code null} if none or unknown. */
  public static ProxyType getProxyType(String name) {
    for (ProxyType type : values()) {
      if (type.name().equals(name)) {
        return type;
      }
    }
    return null;
  }

  public String getMetricsName() {
    return name().toLowerCase(Locale.ENGLISH).replace('_', '-');
  }

  /** Report property of whether a proxy of this type needs a password. */
  public String getMetricsPasswordName() {
    return "proxy." + getMetricsName() + ".has-password";
  }
}
