/*
 * Holds four runtime settings as an immutable value that implements the RuntimeSettings accessors,
 * with equals and hashCode based on those values. logcatLevel is required, keepWorkFiles is a
 * primitive, and aapt2Executable and overrideAvailableProcessors may be null.
 */
package com.talnolio.jrebel.android.studio;

import java.nio.file.Path;

abstract class ExtraArgumentsBase extends RuntimeSettings {
  /**
   * Only logcatLevel is checked for null. aapt2Executable and overrideAvailableProcessors are
   * stored as given, so their accessors may return null.
   */
  ExtraArgumentsBase(LogcatLevel logcatLevel, boolean keepWorkFiles, Path aapt2Executable, Integer overrideAvailableProcessors) {
    if (logcatLevel == null) {
      throw new NullPointerException("Null logcatLevel");
    }
    this.logcatLevel = logcatLevel;
    this.keepWorkFiles = keepWorkFiles;
    this.aapt2Executable = aapt2Executable;
    this.overrideAvailableProcessors = overrideAvailableProcessors;
  }

  /**
   * EnumName marks logcatLevel as an enum-valued property.
   */
  @EnumName
  @Override
  public LogcatLevel logcatLevel() {
    return logcatLevel;
  }

  @Override
  public boolean keepWorkFiles() {
    return keepWorkFiles;
  }

  @Override
  public Path aapt2Executable() {
    return aapt2Executable;
  }

  @Override
  public Integer overrideAvailableProcessors() {
    return overrideAvailableProcessors;
  }

  @Override
  public String toString() {
    return "ExtraArguments{"
         +  "logcatLevel=" + logcatLevel
         + ", keepWorkFiles=" + keepWorkFiles
         + ", aapt2Executable=" + aapt2Executable
         + ", overrideAvailableProcessors=" + overrideAvailableProcessors
         + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RuntimeSettings) {
      RuntimeSettings that = (RuntimeSettings) o;
      // keepWorkFiles is compared with == because it is a primitive; the two nullable fields treat
      // null on both sides as a match.
      return (this.logcatLevel.equals(that.logcatLevel()))
           && (this.keepWorkFiles == that.keepWorkFiles())
           && ((this.aapt2Executable == null) ? (that.aapt2Executable() == null) : this.aapt2Executable.equals(that.aapt2Executable()))
           && ((this.overrideAvailableProcessors == null) ? (that.overrideAvailableProcessors() == null) : this.overrideAvailableProcessors.equals(that.overrideAvailableProcessors()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.logcatLevel.hashCode();
    h *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false, so a primitive
    // boolean hashes the same way a boxed one would.
    h ^= this.keepWorkFiles ? 1231 : 1237;
    h *= 1000003;
    h ^= (aapt2Executable == null) ? 0 : this.aapt2Executable.hashCode();
    h *= 1000003;
    h ^= (overrideAvailableProcessors == null) ? 0 : this.overrideAvailableProcessors.hashCode();
    return h;
  }

  private final LogcatLevel logcatLevel;
  private final boolean keepWorkFiles;
  private final Path aapt2Executable;
  private final Integer overrideAvailableProcessors;
}
