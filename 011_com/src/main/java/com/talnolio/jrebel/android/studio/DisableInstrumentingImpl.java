/*
 * Wraps a non-null set of instrumentation features as an InstrumentationConfig value, equal to any
 * InstrumentationConfig with an equal feature set.
 */
package com.talnolio.jrebel.android.studio;

import java.util.Set;

final class DisableInstrumentingImpl extends InstrumentationConfig {

  private final Set<InstrumentationFeature> kinds;

  DisableInstrumentingImpl(Set<InstrumentationFeature> kinds) {
    // Rejecting null here lets equals and hashCode use kinds without null checks.
    if (kinds == null) {
      throw new NullPointerException("Null kinds");
    }
    this.kinds = kinds;
  }

  @Override
  public Set<InstrumentationFeature> getInstrumentedFeatures() {
    return kinds;
  }

  @Override
  public String toString() {
    return "DisableInstrumenting{" +
        "kinds=" +
        kinds +
        "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof InstrumentationConfig) {
      InstrumentationConfig that = (InstrumentationConfig) o;
      return this.kinds.equals(that.getInstrumentedFeatures());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For an empty set, whose hashCode is 0, h ends as 1000003 ^ 0 = 1000003.
    int h = 1;
    h *= 1000003;
    h ^= kinds.hashCode();
    return h;
  }
}
