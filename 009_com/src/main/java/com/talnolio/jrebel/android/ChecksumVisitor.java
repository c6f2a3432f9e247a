package com.talnolio.jrebel.android;

/**
 * Records the checksum of every resource it visits (the state the later reloads compare against).
 */
public final class ChecksumVisitor implements EntryVisitor {
  private final ChecksumTracker tracker;
  public int count;

  public ChecksumVisitor(ChecksumTracker tracker) {
    this.tracker = tracker;
  }

  @Override
  public void accept(Resource resource) {
    tracker.record(resource);
    count++;
  }
}
