/*
 * Concrete report whose with methods return a new report that replaces one part and keeps the
 * other, leaving this instance as it was.
 */
package com.talnolio.jrebel.android.studio;

import java.io.File;
import java.util.Collection;

final class FeedbackReportData extends FeedbackReportValue {

  FeedbackReportData(FeedbackMetadata metadata, Collection<File> logs) {
    super(metadata, logs);
  }

  @Override
  public final FeedbackReport withMetadata(FeedbackMetadata metadata) {
    return new FeedbackReportData(metadata, getLogs());
  }

  @Override
  public final FeedbackReport withLogs(Collection<File> logs) {
    return new FeedbackReportData(getMetadata(), logs);
  }

}
