/*
 * Immutable value for the user's answer in the crash report dialog: which choice was made, whether
 * logs are included and whether the email is shared.
 */
package com.talnolio.jrebel.android.studio;

final class FeedbackDialogResult extends CrashReportDialog.Result {

  private final CrashReportDialog.UserChoice kind;

  private final boolean sendLogs;

  private final boolean useEmail;

  FeedbackDialogResult(CrashReportDialog.UserChoice kind, boolean sendLogs, boolean useEmail) {
    // kind must be non-null, since equals and hashCode dereference it without checks.
    if (kind == null) {
      throw new NullPointerException("Null kind");
    }
    this.kind = kind;
    this.sendLogs = sendLogs;
    this.useEmail = useEmail;
  }

  @Override
  public CrashReportDialog.UserChoice getChoice() {
    return kind;
  }

  @Override
  public boolean isIncludeLogs() {
    return sendLogs;
  }

  @Override
  public boolean isShareEmail() {
    return useEmail;
  }

  @Override
  public String toString() {
    return "Result{"
        + "kind=" + kind
        + ", sendLogs=" + sendLogs
        + ", useEmail=" + useEmail
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the Result getters, so this equals any other Result implementation with the
    // same three values.
    if (o instanceof CrashReportDialog.Result) {
      CrashReportDialog.Result that = (CrashReportDialog.Result) o;
      return (this.kind.equals(that.getChoice()))
           && (this.sendLogs == that.isIncludeLogs())
           && (this.useEmail == that.isShareEmail());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.kind.hashCode();
    h *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
    h ^= this.sendLogs ? 1231 : 1237;
    h *= 1000003;
    h ^= this.useEmail ? 1231 : 1237;
    return h;
  }

}
