package com.talnolio.jrebel.android.studio;

/**
 * What a feedback report says besides its logs: the comment (and a stack trace), why it is sent, the plug-in's
 * version and who sends it.
 */
public final class FeedbackMetadata {

  private final String comment;
  private final String stacktrace;
  private final FeedbackReason reason;
  private final String version;
  private final String email;
  private final String licenseEmail;
  private final String name;
  private final String organization;

  private FeedbackMetadata(Builder b) {
    comment = b.comment;
    stacktrace = b.stacktrace;
    reason = b.reason;
    version = b.version;
    email = b.email;
    licenseEmail = b.licenseEmail;
    name = b.name;
    organization = b.organization;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getComment() { return comment; }
  public String getStacktrace() { return stacktrace; }
  public FeedbackReason getReason() { return reason; }
  public String getVersion() { return version; }
  public String getEmail() { return email; }
  public String getLicenseEmail() { return licenseEmail; }
  public String getName() { return name; }
  public String getOrganization() { return organization; }

  public FeedbackMetadata withComment(String comment) {
    return toBuilder().setComment(comment).build();
  }

  public FeedbackMetadata withEmail(String email) {
    return toBuilder().setEmail(email).build();
  }

  /** The text that the feedback form starts with. */
  public String toText() {
    return comment;
  }

  private Builder toBuilder() {
    Builder b = new Builder();
    b.comment = comment;
    b.stacktrace = stacktrace;
    b.reason = reason;
    b.version = version;
    b.email = email;
    b.licenseEmail = licenseEmail;
    b.name = name;
    b.organization = organization;
    return b;
  }

  public static final class Builder {
    private String comment = "";
    private String stacktrace;
    private FeedbackReason reason;
    private String version;
    private String email = "";
    private String licenseEmail;
    private String name;
    private String organization;

    public Builder setComment(String comment) { this.comment = comment; return this; }
    public Builder setStacktrace(String stacktrace) { this.stacktrace = stacktrace; return this; }
    public Builder setReason(FeedbackReason reason) { this.reason = reason; return this; }
    public Builder setVersion(String version) { this.version = version; return this; }
    public Builder setEmail(String email) { this.email = email; return this; }
    public Builder setLicenseEmail(String licenseEmail) { this.licenseEmail = licenseEmail; return this; }
    public Builder setName(String name) { this.name = name; return this; }
    public Builder setOrganization(String organization) { this.organization = organization; return this; }

    public FeedbackMetadata build() {
      return new FeedbackMetadata(this);
    }
  }
}
