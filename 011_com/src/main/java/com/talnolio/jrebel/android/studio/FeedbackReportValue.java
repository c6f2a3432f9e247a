/*
 * Holds the metadata and logs of a report, rejecting null for either, and gives value equality
 * over both.
 */
package com.talnolio.jrebel.android.studio;

import java.io.File;
import java.util.Collection;

abstract class FeedbackReportValue extends FeedbackReport {

  private final FeedbackMetadata metadata;

  private final Collection<File> logs;

  FeedbackReportValue(FeedbackMetadata metadata, Collection<File> logs) {
    if (metadata == null) {
      throw new NullPointerException("Null metadata");
    }
    this.metadata = metadata;
    if (logs == null) {
      throw new NullPointerException("Null logs");
    }
    this.logs = logs;
  }

  @Override
  public FeedbackMetadata getMetadata() {
    return metadata;
  }

  @Override
  public Collection<File> getLogs() {
    return logs;
  }

  @Override
  public String toString() {
    return "FeedbackReport{"
        + "metadata=" + metadata
        + ", logs=" + logs
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the FeedbackReport getters, so any report with equal metadata and logs is
    // equal whatever its class; logs compare with the collection's own equals.
    if (o instanceof FeedbackReport) {
      FeedbackReport that = (FeedbackReport) o;
      return (this.metadata.equals(that.getMetadata()))
           && (this.logs.equals(that.getLogs()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes each field hash in with the multiplier 1000003 and XOR, over the same fields equals
    // uses.
    int h = 1;
    h *= 1000003;
    h ^= this.metadata.hashCode();
    h *= 1000003;
    h ^= this.logs.hashCode();
    return h;
  }

}
