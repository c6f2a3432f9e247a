package com.talnolio.jrebel.android;

import java.util.Arrays;
import java.util.Collection;

/**
 * The outputs of an app: the reloadable classes (the project's) and the others (the libraries').
 */
public final class DualOutputSet extends OutputSet {
  private final OutputPair reloadable;
  private final OutputPair notReloadable;

  public DualOutputSet(OutputPair reloadable, OutputPair notReloadable) {
    this.reloadable = reloadable;
    this.notReloadable = notReloadable;
  }

  @Override
  public OutputPair getPrimaryOutput(Resource r) {
    return reloadable;
  }

  @Override
  public OutputPair getSecondaryOutput(Resource r) {
    return notReloadable;
  }

  @Override
  public Collection<OutputPair> getAllOutputs() {
    return Arrays.asList(reloadable, notReloadable);
  }
}
