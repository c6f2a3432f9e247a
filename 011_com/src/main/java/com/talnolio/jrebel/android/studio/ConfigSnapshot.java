package com.talnolio.jrebel.android.studio;

/**
 * Represents the global IDE configuration.
 */
public abstract class ConfigSnapshot {

    public abstract String getUserRandomId();

    public abstract String getLastKnownPhone();

    public abstract GlobalIdeConfigBuilder toBuilder();

    public static GlobalIdeConfigBuilder builder() {
        return new GlobalIdeConfigValue.GlobalIdeConfValueBuilder();
    }

    public abstract static class GlobalIdeConfigBuilder {

        public abstract GlobalIdeConfigBuilder setUserRandomId(String userRandomId);

        public abstract GlobalIdeConfigBuilder setLastKnownPhone(String lastKnownPhone);

        public abstract ConfigSnapshot build();

    }

}
