/*
 * Describes one reporting message: its type and license info, identifiers and id type resolved
 * against a preferences snapshot, separate property maps for tracking and identifying, a timestamp
 * and an eval flag.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.util.Map;

import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.ILicensing;
import org.zeroturnaround.javarebel.reporting.IMessageType;
import org.zeroturnaround.javarebel.reporting.stats.IMetricsStatistics;

public interface IReportMessage {

  IMessageType getType();
 
  ILicensing.SDKLicenseInfo getLicenseInfo();
 
  String getId(PreferencesSnapshot preferences);
 
  String getDistinctIdType(PreferencesSnapshot preferences);
 
  Map<String, Object> getTrackProperties();

  Map<String, Object> getIdentifyProperties();

  /**
   * Takes a message and a statistics source as arguments, so identify data can be built for a
   * message other than the receiver and combined with metrics.
   */
  Map<String, Object> getIdentifyInfo(IReportMessage message, PreferencesSnapshot preferences, IMetricsStatistics stats);

  String getTimestamp();

  boolean isEval();

  Map<String, Object> getProperties();

}
