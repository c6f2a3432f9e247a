/*
 * Immutable value implementation of ConfigSnapshot, with a builder that collects a required user
 * random id and an optional last known phone. build() rejects a missing random id, so every built
 * instance has a non-null random id. equals and hashCode rely on that: they compare the random id
 * directly and the phone null-safely.
 */
package com.talnolio.jrebel.android.studio;

final class GlobalIdeConfigValue extends ConfigSnapshot {

  private final String userRandomId;
  private final String lastKnownPhone;

  private GlobalIdeConfigValue(
      String userRandomId,
      String lastKnownPhone) {
    this.userRandomId = userRandomId;
    this.lastKnownPhone = lastKnownPhone;
  }

  @Override
  public String getUserRandomId() {
    return userRandomId;
  }

  @Override
  public String getLastKnownPhone() {
    return lastKnownPhone;
  }

  @Override
  public String toString() {
    return "GlobalIdeConf{"
        + "userRandomId=" + userRandomId + ", "
        + "lastKnownPhone=" + lastKnownPhone
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any ConfigSnapshot with the same two values is equal, not only instances of this class.
    if (o instanceof ConfigSnapshot) {
      ConfigSnapshot that = (ConfigSnapshot) o;
      return this.userRandomId.equals(that.getUserRandomId())
          && (this.lastKnownPhone == null
          ? that.getLastKnownPhone() == null
          : this.lastKnownPhone.equals(that.getLastKnownPhone()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the two hashes with the multiplier 1000003 in int arithmetic, which wraps on overflow.
    // A null phone contributes 0, which matches equals treating two null phones as equal.
    int h = 1;
    h *= 1000003;
    h ^= this.userRandomId.hashCode();
    h *= 1000003;
    h ^= this.lastKnownPhone == null ? 0 : this.lastKnownPhone.hashCode();
    return h;
  }

  @Override
  public GlobalIdeConfigBuilder toBuilder() {
    return new GlobalIdeConfValueBuilder(this);
  }

  static final class GlobalIdeConfValueBuilder extends GlobalIdeConfigBuilder {
    private String userRandomId;
    private String lastKnownPhone;

    GlobalIdeConfValueBuilder() {
    }

    /**
     * Copies both values from an existing snapshot, so toBuilder can change one field and build a
     * new instance.
     */
    private GlobalIdeConfValueBuilder(ConfigSnapshot source) {
      this.userRandomId = source.getUserRandomId();
      this.lastKnownPhone = source.getLastKnownPhone();
    }

    @Override
    public GlobalIdeConfigBuilder setUserRandomId(String userRandomId) {
      // Null is rejected here at once, while the phone setter accepts null.
      if (userRandomId == null) {
        throw new NullPointerException("Null userRandomId");
      }
      this.userRandomId = userRandomId;
      return this;
    }

    @Override
    public GlobalIdeConfigBuilder setLastKnownPhone(String lastKnownPhone) {
      this.lastKnownPhone = lastKnownPhone;
      return this;
    }

    @Override
    public ConfigSnapshot build() {
      String missing = "";
      // The random id is checked again at build time, because a builder made with the no-argument
      // constructor may never have had it set.
      if (userRandomId == null) {
        missing += " userRandomId";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new GlobalIdeConfigValue(
          userRandomId,
          lastKnownPhone);
    }
  }

}
