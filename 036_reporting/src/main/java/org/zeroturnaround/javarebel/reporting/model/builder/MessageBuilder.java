package org.zeroturnaround.javarebel.reporting.model.builder;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

/**
 * Builds a report message when it is about to be sent, from the licence and metadata of that moment.
 */
public interface MessageBuilder {

  ReportMessage build(Licensing.SDKLicenseInfo sdkLicenseInfo, UserMetadata userMetadata, JRebelMetadata jRebelMetadata);
}
