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

    /**
     * The URL this destination is reached at: the licence server (rebel.license.url, else the active environment's
     * licensing API), the metrics endpoint (rebel.mixpanel.url); {@code null} if none.
     */
    public String getUrl() {
      switch (this) {
        case LICENSING:
          String url = RebelConf.getProperty("rebel.license.url");
          return url != null ? url : EnvironmentConf.getActiveEnvironment().getHeadlessUrl();
        case MIXPANEL:
          return RebelConf.getProperty("rebel.mixpanel.url");
        default:
          return null;
      }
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
