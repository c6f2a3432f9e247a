package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * What the user entered in the support form, and the log files that go with it.
 */
public class SupportFormData {

  private final String email;
  private final String comment;
  private final File[] files;

  public SupportFormData(@NotNull String email, @NotNull String comment, @NotNull File[] files) {
    this.email = email;
    this.comment = comment;
    this.files = files;
  }

  @NotNull
  public String getEmail() {
    return email;
  }

  @NotNull
  public String getComment() {
    return comment;
  }

  @NotNull
  public File[] getFiles() {
    return files;
  }
}
