package com.talnolio.jrebel.android;

import java.util.Collection;
import java.util.Collections;

/**
 * One output for all the classes of a reload.
 */
public final class SingleOutput extends OutputSet {
  private final OutputPair output;

  public SingleOutput(OutputPair output) {
    this.output = output;
  }

  @Override
  public OutputPair getPrimaryOutput(Resource r) {
    return output;
  }

  @Override
  public OutputPair getSecondaryOutput(Resource r) {
    return output;
  }

  @Override
  public Collection<OutputPair> getAllOutputs() {
    return Collections.singletonList(output);
  }
}
