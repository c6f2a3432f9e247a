/*
 * Fixed set of reasons carried by RestartFailedBase and written to JSON through that type's Gson
 * adapter.
 */
package com.talnolio.jrebel.android.studio;

public enum RestartReason {
  NoClasses,
  LatestResourcesButOldClasses,
  ResourcesAndApkVersionMismatch,
  AppUninstalled,
  Cancelled,
  ConcurrentTransaction,
  MultiProcessIsUnsupported,
  AppStarting,
  RelaunchDuringSplash,
  CompanionAppUninstalled,
  AgentVersionMismatch;
}
