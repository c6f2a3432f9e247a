/*
 * Defines the kinds of notification, each with an id, a metrics key and a command string made by
 * putting "blockNotification:" before the id. A constant may name other constants it depends on,
 * and the constructor expands them transitively into an unmodifiable set, so blocking one type
 * also blocks those. isBlockCommand and getTypeForCommand map an incoming command string back to a
 * constant, and getBlockedIds gives the ids to suppress. Java only lets a dependency name a
 * constant declared earlier in the list.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum NotificationType {

  REBEL_XML_ERROR("agentRebelXmlError", "notif.agent-rebel-xml-error"),
  REMOTING_ENABLED_ON_PROJECT("remotingEnabledOnProject", "notif.remoting-enabled-on-project"),
  INTELLIJ_ARTIFACTS_MISSING_REBEL_XML("artifactsMissingRebelXml", "notif.artifacts-missing-rebel-xml"),
  NEW_PLUGIN_VERSION_AVAILABLE("newPluginVersionAvailable", "notif.new-plugin-version-available"),
  NEW_STABLE_AGENT_VERSION_AVAILABLE("newStableAgentVersionAvailable", "notif.new-stable-agent-version-available"),

  SYNC_RESULT_SUCCESS("syncResultSuccess", "notif.sync-result-success"),
  /**
   * Blocking a failure notification also blocks success ones: getBlockedIds gives
   * {"syncResultFailure", "syncResultSuccess"}, but blocking success blocks only itself.
   */
  SYNC_RESULT_FAIL("syncResultFailure", "notif.sync-result-failure", SYNC_RESULT_SUCCESS),

  OFFLINE_LEASE_LS_OFFLINE("oneDayBeforeExpiryOffline_lsNonAccessible", "notif.offline-seat-expiring-soon-update-unavailable"),
  /**
   * Blocking the online-license-server variant also suppresses the offline variant.
   */
  OFFLINE_LEASE_LS_ONLINE("oneDayBeforeExpiryOffline_lsAccessible", "notif.offline-seat-expiring-soon", OFFLINE_LEASE_LS_OFFLINE),

  CONFIGURE_JREBEL("configureJRebel", "notif.configure-jrebel"),
  REDEPLOY_AFTER_ENABLING("redeployAfterEnabling", "notif.redeploy-after-enabling"),
  AUTO_ENABLED_FOR_PROJECTS("autoEnabledForProjects", "notif.auto-enabled-for-projects"),
  HYBRIS_REBEL_XML_EXCLUSION_WARNING("hybrisRebelXmlExclusionWarning", "notif.hybris-rebel-xml-exclusion-warning");

  /**
   * Shared by the command built in the constructor and by isBlockCommand, so both use the same
   * prefix.
   */
  private static final String commandPrefix = "blockNotification:";
  public final String command;
  public final String metricsKey;
  public final String id;
  private final Set<NotificationType> additionalBlockedTypes;


  /**
   * With no dependantTypes the set stays empty and getBlockedIds returns just this constant's own
   * id.
   */
  NotificationType(String id, String metricsKey, NotificationType... dependantTypes) {
    this.id = id;
    this.metricsKey = metricsKey;
    this.command = commandPrefix + id;
    Set<NotificationType> blockedTypes = new LinkedHashSet<>();
    for (NotificationType additionalBlockedType : dependantTypes) {
      addAllBlockedTypes(additionalBlockedType, blockedTypes);
    }
    this.additionalBlockedTypes = Collections.unmodifiableSet(blockedTypes);
  }

  /**
   * Depth-first expansion: add returns false for a type already collected, which stops the
   * recursion and avoids duplicates.
   */
  private static void addAllBlockedTypes(NotificationType type, Set<NotificationType> blockedTypes) {
    if (blockedTypes.add(type)) {
      for (NotificationType additionalBlockedType : type.additionalBlockedTypes) {
        addAllBlockedTypes(additionalBlockedType, blockedTypes);
      }
    }
  }

  public static boolean isBlockCommand(@NotNull String command) {
    return command.startsWith(commandPrefix);
  }

  @Nullable
  public static NotificationType getTypeForCommand(@NotNull String command) {
    // Linear scan over all constants; a command with the right prefix but an unknown id still
    // gives null.
    for (NotificationType type : values()) {
      if (type.command.equals(command)) {
        return type;
      }
    }
    return null;
  }

  @NotNull
  public Set<String> getBlockedIds() {
    // The own id comes first, then the dependents in the order they were collected.
    if (additionalBlockedTypes.isEmpty()) {
      return Collections.singleton(id);
    }
    else {
      Set<String> result = new LinkedHashSet<>();
      result.add(id);
      for (NotificationType type : additionalBlockedTypes) {
        result.add(type.id);
      }
      return result;
    }
  }
}
