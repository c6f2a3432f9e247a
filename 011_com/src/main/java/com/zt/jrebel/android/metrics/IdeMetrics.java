package com.zt.jrebel.android.metrics;

import com.talnolio.jrebel.android.studio.Event2;
import com.talnolio.jrebel.android.studio.EventProperties;
import com.talnolio.jrebel.android.studio.PropertiesContributor;
import com.zt.jrebel.android.license.LicenseWrapper;
import com.zt.jrebel.android.version.JRebelVersion;

import java.io.Closeable;

/**
 * The events the IDE plug-in reports about itself, and those of the service that it forwards.
 */
public interface IdeMetrics extends Closeable {

  String getLicenseKey();

  void addContributors(PropertiesContributor... contributors);

  void addProperties(PropertiesContributor contributor);

  void trackLicense(LicenseWrapper license);

  void activated(LicenseWrapper license, String startedFrom);

  void reactivated(LicenseWrapper oldLicense, LicenseWrapper newLicense, String startedFrom);

  void licenseExpired(String from);

  void activationFailed(String message);

  void trackUpgradeFrom(JRebelVersion version);

  void tutorialShown(PropertiesContributor... contributors);

  void invokedRun(boolean withDebug, String from, long timeBlockedOnWarmup);

  void trackReload();

  void runConfirmation(PropertiesContributor... contributors);

  void trackMissingRunConfig(String from);

  void crashAidFeedback(String reason, String result, boolean sendLogs, boolean useEmail, String taskType);

  void trackFeedbackSent(String from);

  void feedbackFailed(Throwable e);

  void applicationInstalledWithoutJRebel(PropertiesContributor contributor);

  void warmupStarted(PropertiesContributor contributor);

  void warmupKilled(PropertiesContributor contributor);

  void warmupStartFailed(String reason);

  void trackPreparationDialog(PropertiesContributor contributor);

  void recordWarning(String message);

  void recordError(String message, Throwable e);

  void trackEvent(String groupId, Event2 event);

  void reidentify(String groupId, EventProperties properties);

  void reportUnknownAnnotationProcessors(String[] processorTypes);
}
