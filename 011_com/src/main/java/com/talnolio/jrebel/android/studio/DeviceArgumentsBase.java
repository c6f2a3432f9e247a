/*
 * Holds the five required device properties as an immutable value and builds them step by step
 * through a nested builder. The constructor and every builder setter reject null, so each accessor
 * returns a non-null value. build checks all five fields together and reports every unset one in a
 * single IllegalStateException before it creates a DeviceArgumentsImpl. equals and hashCode cover
 * all five fields, and equals accepts any DeviceInfo through its accessors.
 */
package com.talnolio.jrebel.android.studio;

import java.nio.file.Path;
import java.util.List;

abstract class DeviceArgumentsBase extends DeviceInfo {
  /**
   * Fields are checked and assigned in declaration order. The first null argument throws a
   * NullPointerException that names it, so the arguments after it are not checked.
   */
  DeviceArgumentsBase(Path adbExecutable, String device, Integer deviceDensity, List<String> deviceAbis, String deviceVersion) {
    if (adbExecutable == null) {
      throw new NullPointerException("Null adbExecutable");
    }
    this.adbExecutable = adbExecutable;
    if (device == null) {
      throw new NullPointerException("Null device");
    }
    this.device = device;
    if (deviceDensity == null) {
      throw new NullPointerException("Null deviceDensity");
    }
    this.deviceDensity = deviceDensity;
    if (deviceAbis == null) {
      throw new NullPointerException("Null deviceAbis");
    }
    // The list reference is stored as given and not copied here, so later changes made through the
    // caller's list show up in deviceAbis and in equals and hashCode.
    this.deviceAbis = deviceAbis;
    if (deviceVersion == null) {
      throw new NullPointerException("Null deviceVersion");
    }
    this.deviceVersion = deviceVersion;
  }

  @Override
  public Path adbExecutable() {
    return adbExecutable;
  }

  @Override
  public String device() {
    return device;
  }

  @Override
  public Integer deviceDensity() {
    return deviceDensity;
  }

  /**
   * ListDelimiter marks this list with ',' as its separator, unlike the space used by several
   * lists in MainArgumentsBase.
   */
  @ListDelimiter(value = ',')
  @Override
  public List<String> deviceAbis() {
    return deviceAbis;
  }

  @Override
  public String deviceVersion() {
    return deviceVersion;
  }

  @Override
  public String toString() {
    return "DeviceArguments{"
         +  "adbExecutable=" + adbExecutable
         + ", device=" + device
         + ", deviceDensity=" + deviceDensity
         + ", deviceAbis=" + deviceAbis
         + ", deviceVersion=" + deviceVersion
         + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DeviceInfo) {
      DeviceInfo that = (DeviceInfo) o;
      // Each field is compared with plain equals and no null guard, which relies on the
      // constructor's guarantee that no field is null.
      return (this.adbExecutable.equals(that.adbExecutable()))
           && (this.device.equals(that.device()))
           && (this.deviceDensity.equals(that.deviceDensity()))
           && (this.deviceAbis.equals(that.deviceAbis()))
           && (this.deviceVersion.equals(that.deviceVersion()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same multiply-by-1000003-then-XOR scheme as the other value classes, over the five fields in
    // declaration order; no null branches are needed because every field is required.
    int h = 1;
    h *= 1000003;
    h ^= this.adbExecutable.hashCode();
    h *= 1000003;
    h ^= this.device.hashCode();
    h *= 1000003;
    h ^= this.deviceDensity.hashCode();
    h *= 1000003;
    h ^= this.deviceAbis.hashCode();
    h *= 1000003;
    h ^= this.deviceVersion.hashCode();
    return h;
  }

  private final Path adbExecutable;
  private final String device;
  private final Integer deviceDensity;
  private final List<String> deviceAbis;
  private final String deviceVersion;

  /**
   * Fields start null and mean unset. Setters reject null right away, so a field can only go from
   * unset to set and never back to unset.
   */
  static final class DeviceArgumentsBuilder extends DeviceInfoBuilder {
    private Path adbExecutable;
    private String device;
    private Integer deviceDensity;
    private List<String> deviceAbis;
    private String deviceVersion;

    @Override
    public DeviceInfoBuilder setAdbExecutable(Path adbExecutable) {
      if (adbExecutable == null) {
        throw new NullPointerException("Null adbExecutable");
      }
      this.adbExecutable = adbExecutable;
      return this;
    }

    @Override
    public DeviceInfoBuilder setDevice(String device) {
      if (device == null) {
        throw new NullPointerException("Null device");
      }
      this.device = device;
      return this;
    }

    @Override
    public DeviceInfoBuilder setDeviceDensity(Integer deviceDensity) {
      if (deviceDensity == null) {
        throw new NullPointerException("Null deviceDensity");
      }
      this.deviceDensity = deviceDensity;
      return this;
    }

    @Override
    public DeviceInfoBuilder setDeviceAbis(List<String> deviceAbis) {
      if (deviceAbis == null) {
        throw new NullPointerException("Null deviceAbis");
      }
      this.deviceAbis = deviceAbis;
      return this;
    }

    @Override
    public DeviceInfoBuilder setDeviceVersion(String deviceVersion) {
      if (deviceVersion == null) {
        throw new NullPointerException("Null deviceVersion");
      }
      this.deviceVersion = deviceVersion;
      return this;
    }

    @Override
    public DeviceInfo build() {
      // The names of unset fields are appended in declaration order, each with a leading space.
      // For example, if only device and deviceVersion were set, the message is "Missing required
      // properties: adbExecutable deviceDensity deviceAbis".
      String missing = "";
      if (this.adbExecutable == null) {
        missing += " adbExecutable";
      }
      if (this.device == null) {
        missing += " device";
      }
      if (this.deviceDensity == null) {
        missing += " deviceDensity";
      }
      if (this.deviceAbis == null) {
        missing += " deviceAbis";
      }
      if (this.deviceVersion == null) {
        missing += " deviceVersion";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder keeps its state after build, so it can be called again, possibly after
      // changing setters, to produce another instance.
      return new DeviceArgumentsImpl(
          this.adbExecutable,
          this.device,
          this.deviceDensity,
          this.deviceAbis,
          this.deviceVersion);
    }
  }

}
