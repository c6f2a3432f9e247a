/*
 * Kinds of restart recorded in each restart event part; each constant is also a StateLostReason.
 */
package com.talnolio.jrebel.android.studio;

public enum RestartType implements StateLostReason {
  LaunchedFromDevice,
  RemovedMethodInvoked,
  UninitializedFieldAccessed,
  ChangedEnumSerialization,
  UsingReloadedClassInSystemApi
}
