/*
 * Fills the properties shared by every statistics report: license identity, product and JVM
 * versions, user and IDE details, license terms, and redeploy figures when a real statistics
 * source exists. Subclasses call super.fillValues first, then append their own keys. The IDE
 * fields depend on whether the license source is remoting, and license-type depends on the source
 * and token type.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.text.SimpleDateFormat;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Statistics;
import org.zeroturnaround.javarebel.StatisticsFactory;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public abstract class StatisticsMessage extends ReportMessage {

  public StatisticsMessage(String name, MessageType type, Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super(name, type, info, userMetadata, jRebelMetadata);
  }

  @Override
  protected void fillValues() {
    // Common fields
    addValue("guid", info.getGuid());
    // order-id and seat-count are only reported together with an email; without one, all three are
    // absent.
    if (info.getEMail() != null) {
      addValue("email", info.getEMail());
      if (info.getOrderId() != null) {
        addValue("order-id", info.getOrderId());
      }
      // Either the text "unlimited" or the seat number as returned.
      addValue("seat-count", info.areSeatsUnlimited() ? "unlimited" : info.getNumberOfSeats());
    }

    // Common fields
    addValue("license-source", info.getSourceAsString());
    // Only evaluation licenses report an activation time, and only when one is known.
    if (isEval() && info.getActivationTimestamp() != null) {
      addValue("activated", info.getActivationTimestamp());
    }
    addValue("jrebel-core", jRebelMetadata.core);
    addValue("jrebel-version", jRebelMetadata.version);
    addValue("jvm-version", System.getProperty("java.version"));
    addValue("jvm-vendor", System.getProperty("java.vendor"));
    addValue("os-name", System.getProperty("os.name"));
    addValue("user-name", userMetadata.rebelUser);

    // Remoting takes the IDE name from the license info and adds platform keys; otherwise the IDE
    // fields come from user metadata, and startup-mode is "ide" or "standalone" depending on
    // whether an IDE name is set.
    if (info.isLicenseSourceRemoting()) {
      addValue("ide", StatisticsNormalizationUtil.normalizeIdeName(info.getIde()));
      addValue("startup-mode", "remoting");
      // mark as remoting
      addValue("license-remoting", Boolean.TRUE);
      // add paas provider detalis
      addPaasProviderValues();
    } else {
      addValue("ide", StatisticsNormalizationUtil.normalizeIdeName(userMetadata.ide));
      addValue("ide-product", userMetadata.ideProduct);
      addValue("ide-version", userMetadata.ideVersion);
      addValue("ide-plugin-version", userMetadata.idePluginVersion);
      if (isBlank(userMetadata.ide)) {
        addValue("startup-mode", "standalone");
      } else {
        addValue("startup-mode", "ide");
      }
    }

    // Fields specific to myjrebel auto renew
    if (info.getLicenseSource() == 1) {
      addValue("myjrebel-authentication-code", info.getMyJRebelAuthenticationCode());
      addValue("myjrebel-full-name", info.getLicenseeName());
    } else {
      // This formatter uses the JVM's default time zone and no zone suffix, unlike the UTC report
      // timestamp; a null validity becomes "perpetual".
      addValue("valid-until", info.getValidUntil() == null ? "perpetual" : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(info.getValidUntil().getTime()));
      addValue("organization", info.getLicenseeOrganization());

    }

    // In case of license server, add it's remoting specific fields
    if (info.getLicenseSource() == 3) {
      // Token types 0 and 1 map to fixed names; any other value falls back to the license's own
      // type text.
      if (info.getLsTokenType() == 0) {
        addValue("license-type", "FLOATING");
      } else if (info.getLsTokenType() == 1) {
        addValue("license-type", "MANAGED");
      } else {
        addValue("license-type", info.getTypeAsString());
      }
    } else {
      addValue("license-type", info.getTypeAsString());
      // Other sources also report a uid, with "UNKNOWN" when none is set.
      addValue("uid", info.getUid() != null ? info.getUid() : "UNKNOWN");
    }

    //Statistics
    Statistics stats = StatisticsFactory.getInstance();
    // Identity check against the no-op instance, so the whole statistics block is skipped when the
    // factory returns it.
    if (stats != StatisticsFactory.NOP_INSTANCE) {
      addStatisticsValues(stats);
    }
  }

  private void addStatisticsValues(Statistics stats) {
    // Each value is stored as a string; hours saved are redeploy count times redeploy seconds over
    // 3600, e.g. 120 redeploys of 90 seconds give 10800 / 3600 = 3.0.
    addValue("redeployDurationSeconds", String.valueOf(stats.redeployLengthInSeconds()));
    addValue("redeployCountLast365Days", String.valueOf(stats.redeployCountLast365Days()));
    addValue("hoursSavedLast365Days", String.valueOf(stats.redeployCountLast365Days() * stats.redeployLengthInSeconds() / 3600f));
    addValue("historyLengthInDays", String.valueOf(stats.historyLengthInDays()));
    addValue("redeployCountLast30Days", String.valueOf(stats.redeployCountLast30Days()));
    addValue("hoursSavedLast30Days", String.valueOf(stats.redeployCountLast30Days() * stats.redeployLengthInSeconds() / 3600f));
    addValue("superClassChanged30Days", String.valueOf(stats.superClassChanged30Days()));
    addValue("superClassChanged365Days", String.valueOf(stats.superClassChanged365Days()));
    addValue("implementedInterfacesChanged30Days", String.valueOf(stats.implementedInterfacesChanged30Days()));
    addValue("implementedInterfacesChanged365Days", String.valueOf(stats.implementedInterfacesChanged365Days()));
    addValue("fieldAutoInitialized30Days", String.valueOf(stats.fieldAutoInitialized30Days()));
    addValue("fieldAutoInitialized365Days", String.valueOf(stats.fieldAutoInitialized365Days()));
    String usedContainers[][] = stats.getUsedContainers();
    // Only the first container row is reported, with column 0 as name and 1 as version; an empty
    // array adds neither key.
    if (usedContainers.length > 0) {
      addValue("app-server", usedContainers[0][0]);
      addValue("app-server-version", usedContainers[0][1]);
    }
  }

  private void addPaasProviderValues() {
    String platformName = null;
    // A SecurityException is treated like an unset property: no paas key is added.
    try {
      platformName = System.getProperty("rebel.cloud.platform");
    } catch (SecurityException e) {
      // ignore
      return;
    }
    if (platformName == null) {
      return;
    }
    // Matched by prefix in this order; an unmatched name adds nothing.
    if (platformName.startsWith("cloudfoundry")) {
      addValue("paas.cloud-foundry", Boolean.TRUE);
    } else if (platformName.startsWith("openshift")) {
      addValue("paas.openshift", Boolean.TRUE);
    } else if (platformName.startsWith("hana")) {
      addValue("paas.hana-cloud", Boolean.TRUE);
    }
  }
}
