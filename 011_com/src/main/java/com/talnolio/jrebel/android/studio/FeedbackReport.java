/*
 * Feedback report made of metadata plus log files, with factories that fill the metadata from the
 * installed version and the selected license. Subclasses store the two parts and return new
 * reports from the with methods. toText renders the contact fields that FeedbackArchive stores as
 * report.txt.
 */
package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.talnolio.jrebel.android.studio.license.LicenseComponent;
import com.zt.jrebel.android.license.LicenseWrapper;

import java.io.File;
import java.util.Collection;
import java.util.regex.Pattern;

public abstract class FeedbackReport {
  private static final Pattern EMAIL_PATTERN = Pattern.compile("^.+@.+\\..+$");

  public abstract FeedbackMetadata getMetadata();

  public abstract Collection<File> getLogs();

  public abstract FeedbackReport withMetadata(FeedbackMetadata metadata);

  public abstract FeedbackReport withLogs(Collection<File> logs);

  private static FeedbackReport createImpl(FeedbackMetadata metadata, Collection<File> logs) {
    return new FeedbackReportData(metadata, logs);
  }

  public static FeedbackReport create(Collection<File> logs, FeedbackReason reason) {
    return buildReport(null, "", logs, reason);
  }

  public static FeedbackReport createWithComment(String comment, Collection<File> logs, FeedbackReason reason) {
    return buildReport(null, comment, logs, reason);
  }

  public static FeedbackReport createWithEmail(String email, Collection<File> logs, FeedbackReason reason) {
    return buildReport(email, "", logs, reason);
  }

  private static FeedbackReport buildReport(
      String email,
      String comment,
      Collection<File> logs, FeedbackReason reason
  ) {
    // Version and license are read from application components on each call, so these factories
    // depend on those components being available.
    String version = JRebelApplicationComponent.getFilesComponent().getVersionInfo().getVersion();
    LicenseWrapper wrapper = LicenseComponent.getLicenseManager().getSelectedLicense();
    FeedbackMetadata.Builder builder = FeedbackMetadata.builder();
    builder.setComment(comment);
    builder.setReason(reason);
    builder.setVersion(version);
    // Without an email argument the email is left unset; create and createWithComment pass null.
    if (email != null) {
      builder.setEmail(email);
    }
    // Name, organization and license email are filled only for an activated license; the name
    // joins first and last name with one space.
    if (wrapper.isActivated()) {
      builder.setLicenseEmail(wrapper.getEmail());
      builder.setName(wrapper.getFirstName() + " " + wrapper.getLastName());
      builder.setOrganization(wrapper.getOrganization());
    }
    return createImpl(builder.build(), logs);
  }

  public boolean hasValidEmail() {
    // Pattern.matcher throws NullPointerException when the email is null.
    return EMAIL_PATTERN.matcher(getMetadata().getEmail()).matches();
  }

  public String toText() {
    StringBuffer buffer = new StringBuffer();
    appendField("name", getMetadata().getName(), buffer);
    appendField("organization", getMetadata().getOrganization(), buffer);
    appendField("email", getMetadata().getEmail(), buffer);
    appendField("jrebel-android-version", getMetadata().getVersion(), buffer);
    return buffer.toString();
  }

  private void appendField(String name, String value, StringBuffer buffer) {
    // Null or empty values are skipped, e.g. with no organization the output has three key=value
    // lines instead of four, each ending in a newline.
    if (value != null && !"".equals(value)) {
      buffer.append(name);
      buffer.append('=');
      buffer.append(value);
      buffer.append('\n');
    }
  }
}
