package com.talnolio.jrebel.remoting.util;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Responsible for remote server configuration validation
 */
public abstract class ServerConfigurationValidator {

  /**
   * Validates that no other server with same remoting url exists
   *
   * @param url URL to check
   * @param serverConfigurationToValidate Configuration to check
   * @param configurations List of configurations to check against
   * @return String with error message (or null if valid)
   */
  public static String validateServerUriUniqueness(URI url, RemoteServerConfiguration serverConfigurationToValidate,
                                                   List<RemoteServerConfiguration> configurations) {
    // With several matches, only the first one's name goes into the message.
    List<RemoteServerConfiguration> servers = getServersWithSameUrl(url, serverConfigurationToValidate, configurations);
    if (servers.isEmpty()) {
      return null;
    }
    String name = servers.get(0).getName();
    if (StringUtils.isNotBlank(name)) {
      // Example: a clash with a server named "Staging" gives "A remote server with this URL
      // already exists (Staging)."
      name = String.format(" (%s)", name);
    } else {
      name = "";
    }
    return String.format("A remote server with this URL already exists%s.", name);
  }

  public static boolean isUniqueUrl(URI url, List<RemoteServerConfiguration> configurations) {
    // Passing null excludes nothing, so every configuration in the list is compared.
    return getServersWithSameUrl(url, null, configurations).isEmpty();
  }

  private static List<RemoteServerConfiguration> getServersWithSameUrl(URI url, RemoteServerConfiguration serverConfigurationToValidate,
                                                                       List<RemoteServerConfiguration> configurations) {
    // A null URL never conflicts, so it counts as unique here.
    if (url == null) {
      return Collections.emptyList();
    }
    List<RemoteServerConfiguration> servers = new ArrayList<RemoteServerConfiguration>();
    for (RemoteServerConfiguration configuration : configurations) {
      // Identity comparison skips the configuration being edited, so its own stored URL does not
      // count as a duplicate.
      if (serverConfigurationToValidate == configuration) {
        continue;
      }
      // URLs are compared with UriUtil.areEqualByPath rather than with URI.equals.
      if (UriUtil.areEqualByPath(url, configuration.getUrl())) {
        servers.add(configuration);
      }
    }
    return servers;
  }
}
