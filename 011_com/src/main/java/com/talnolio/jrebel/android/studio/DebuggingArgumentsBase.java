/*
 * Holds five process settings as an immutable value and exposes them through the ProcessSettings
 * accessors, with equals and hashCode based on those values. Only disableInstrumenting must be
 * non-null; the other four may be null, and both equals and hashCode treat two nulls as equal.
 * equals reads the other object only through ProcessSettings accessors, so an instance compares
 * equal to any ProcessSettings implementation that returns the same five values.
 */
package com.talnolio.jrebel.android.studio;

abstract class DebuggingArgumentsBase extends ProcessSettings {
  /**
   * A null disableInstrumenting throws NullPointerException and no object is produced; the Boolean
   * and Integer arguments are stored unchecked, so callers must expect null from their accessors.
   */
  DebuggingArgumentsBase(Boolean disableReloadingClasses, Boolean disableOverridingMethods, InstrumentationConfig disableInstrumenting, Integer reloadableBucketSize, Integer maxClassesPerDex) {
    this.disableReloadingClasses = disableReloadingClasses;
    this.disableOverridingMethods = disableOverridingMethods;
    if (disableInstrumenting == null) {
      throw new NullPointerException("Null disableInstrumenting");
    }
    this.disableInstrumenting = disableInstrumenting;
    this.reloadableBucketSize = reloadableBucketSize;
    this.maxClassesPerDex = maxClassesPerDex;
  }

  @Override
  public Boolean enableLog() {
    // Accessors pair with fields by constructor position, not by name: enableLog returns the first
    // argument, enableTrace the second, instrumentingSettings the third, maxThreads the fourth and
    // dex2oatThreads the fifth.
    return disableReloadingClasses;
  }

  @Override
  public Boolean enableTrace() {
    return disableOverridingMethods;
  }

  @Override
  public InstrumentationConfig instrumentingSettings() {
    return disableInstrumenting;
  }

  @Override
  public Integer maxThreads() {
    return reloadableBucketSize;
  }

  @Override
  public Integer dex2oatThreads() {
    return maxClassesPerDex;
  }

  @Override
  public String toString() {
    return "DebuggingArguments{"
         +  "disableReloadingClasses=" + disableReloadingClasses
         + ", disableOverridingMethods=" + disableOverridingMethods
         + ", disableInstrumenting=" + disableInstrumenting
         + ", reloadableBucketSize=" + reloadableBucketSize
         + ", maxClassesPerDex=" + maxClassesPerDex
         + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ProcessSettings) {
      ProcessSettings that = (ProcessSettings) o;
      // Each nullable field uses the null-check-then-equals pattern so a null on both sides counts
      // as a match; disableInstrumenting is compared directly because the constructor guarantees
      // it is non-null.
      return ((this.disableReloadingClasses == null) ? (that.enableLog() == null) : this.disableReloadingClasses.equals(that.enableLog()))
           && ((this.disableOverridingMethods == null) ? (that.enableTrace() == null) : this.disableOverridingMethods.equals(that.enableTrace()))
           && (this.disableInstrumenting.equals(that.instrumentingSettings()))
           && ((this.reloadableBucketSize == null) ? (that.maxThreads() == null) : this.reloadableBucketSize.equals(that.maxThreads()))
           && ((this.maxClassesPerDex == null) ? (that.dex2oatThreads() == null) : this.maxClassesPerDex.equals(that.dex2oatThreads()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For each field in declaration order, multiply by 1000003 and XOR in its hash, using 0 for
    // null; int overflow simply wraps. Fields that equals treats as matching give matching hashes,
    // which keeps the equals/hashCode contract.
    int h = 1;
    h *= 1000003;
    h ^= (disableReloadingClasses == null) ? 0 : this.disableReloadingClasses.hashCode();
    h *= 1000003;
    h ^= (disableOverridingMethods == null) ? 0 : this.disableOverridingMethods.hashCode();
    h *= 1000003;
    h ^= this.disableInstrumenting.hashCode();
    h *= 1000003;
    h ^= (reloadableBucketSize == null) ? 0 : this.reloadableBucketSize.hashCode();
    h *= 1000003;
    h ^= (maxClassesPerDex == null) ? 0 : this.maxClassesPerDex.hashCode();
    return h;
  }

  private final Boolean disableReloadingClasses;
  private final Boolean disableOverridingMethods;
  private final InstrumentationConfig disableInstrumenting;
  private final Integer reloadableBucketSize;
  private final Integer maxClassesPerDex;
}
