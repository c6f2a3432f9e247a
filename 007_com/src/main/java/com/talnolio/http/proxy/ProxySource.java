package com.talnolio.http.proxy;

import com.talnolio.javarebel.conf.EnvironmentConf;
import com.talnolio.javarebel.conf.RebelConf;

import java.util.Locale;

/**
 * Who makes a connection (the IDE plug-in or the agent) and where it goes; the proxy chosen for each is kept in the
 * preferences under its metrics name.
 */
public enum ProxySource {
  IDE_LICENSING(Context.IDE, Destination.LICENSING),
  IDE_MIXPANEL(Context.IDE, Destination.MIXPANEL),
  IDE_GENERIC(Context.IDE, Destination.GENERIC),
  AGENT_LICENSING(Context.AGENT, Destination.LICENSING),
  AGENT_MIXPANEL(Context.AGENT, Destination.MIXPANEL),
  AGENT_GENERIC(Context.AGENT, Destination.GENERIC);

  public enum Context {
    IDE, AGENT
  }

  public enum Destination {
    LICENSING("licensing"), MIXPANEL("mixpanel"), GENERIC("generic");

    public final String metricsName;

    Destination(String metricsName) {
      this.metricsName = metricsName;
    }

    /** The URL this destination is reached at ("rebel.proxy.{name}.url" overrides it), {@code null} if none. */
    public String getUrl() {
      String url = RebelConf.getProperty("rebel.proxy." + metricsName + ".url");
      if (url == null && this == LICENSING) {
        url = EnvironmentConf.getActiveEnvironment().getHeadlessUrl();
      }
      return url;
    }
  }

  private final Context context;
  private final Destination destination;

  ProxySource(Context context, Destination destination) {
    this.context = context;
    this.destination = destination;
  }

  public static ProxySource getByContextAndDestination(Context context, Destination destination) {
    for (ProxySource source : values()) {
      if (source.context == context && source.destination == destination) {
        return source;
      }
    }
    throw new IllegalArgumentException(context + "/" + destination);
  }

  /** Preference key of the proxy type last used. */
  public String getMetricsName() {
    return "proxy." + name().toLowerCase(Locale.ENGLISH) + ".type";
  }

  /** Preference key of whether that proxy needs a password. */
  public String getMetricsPasswordName() {
    return "proxy." + name().toLowerCase(Locale.ENGLISH) + ".has-password";
  }
}
