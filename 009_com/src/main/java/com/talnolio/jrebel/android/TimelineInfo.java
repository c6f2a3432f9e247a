package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.InstallTracker.StartReason;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/** Information about the kind of a timeline. */
public final class TimelineInfo {

  enum TimelineKind {INSTALL, RELOAD, UNKNOWN}

  public TimelineKind kind;

  // Install-specific data:
  public StartReason installReason;
  public AgentLoadStats.Stage installType;

  // Reload-specific data:
  public Boolean classesChanged;
  public Boolean onlyRclassesChanged;
  public Boolean androidResourcesChanged;
  public Boolean classPathResourcesChanged;

  /** Creates a compact string representation of this object. */
  public final String describe() {
    List<Serializable> items = Arrays.asList(new Serializable[]{kind, installReason, installType, classesChanged, androidResourcesChanged, classPathResourcesChanged});
    return items.toString();
  }

}
