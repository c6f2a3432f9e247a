package com.talnolio.http.proxy;

/** Where the proxy settings come from: none, the IDE's, or the JVM's (system) ones. */
public enum ProxyType {
  NO_PROXY, IDE_PROXY, SYSTEM_PROXY;

  /** The type saved under that name, {@code null} for none or an unknown name. */
  public static ProxyType getProxyType(String name) {
    for (ProxyType type : values()) {
      if (type.name().equals(name)) {
        return type;
      }
    }
    return null;
  }
}
