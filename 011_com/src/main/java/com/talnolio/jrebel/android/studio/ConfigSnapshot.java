package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.LicenseProduct;

/**
 * Represents the global IDE configuration.
 */
public abstract class ConfigSnapshot {

    /**
     * Never null in a built snapshot, because the builder rejects a null or unset value.
     */
    public abstract String getUserRandomId();

    public abstract String getLastKnownPhone();

    /** The product that a free activation asks for when the licence names none. */
    public String getDefaultProduct() {
        return LicenseProduct.JREBEL_ANDROID.name();
    }

    /**
     * Returns a builder prefilled with this snapshot's values, so a single field can be changed
     * before building a new snapshot.
     */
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
