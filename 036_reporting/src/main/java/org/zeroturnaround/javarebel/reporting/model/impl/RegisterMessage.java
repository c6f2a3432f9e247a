package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

/**
 * Creator for Register message.
 */
public class RegisterMessage {

  /**
   * Creates register message for licensed users.
   *
   * @param licenseInfo
   *          information required to report register.
   * @return instantiated register message.
   */
  public static ReportMessage create(final Licensing.SDKLicenseInfo licenseInfo, final UserMetadata userMetadata, final JRebelMetadata jRebelMetadata) {
    ReportMessage values = new ReportMessage(MessageType.Register, licenseInfo);
    // This also adds native-agent, which the chain below removes again, so the remove must stay
    // after this call.
    StatisticsMessage.systemPropertyValues(values);
    // guid comes from the license info; the IDE fields come from userMetadata.
    values.add("guid", licenseInfo.getGuid()) //
        .add("ide-product", userMetadata.getIdeProduct()) //
        .add("ide-version", userMetadata.getIdeVersion()) //
        .add("ide-plugin-version", userMetadata.getIdePluginVersion()) //
        .remove("native-agent"); // remove native-agent property added by StatisticsMessage.systemPropertyValues()
    return values;
  }
}
