package com.talnolio.jrebel.android;

import java.security.PublicKey;

public enum LicenseProduct {
    JREBEL("JRebel"),
    JREBEL_ANDROID("JRebel for Android");

    public final String displayName;

    LicenseProduct(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The key that licenses of this product are signed with (only JRebel for Android's is known here). */
    public PublicKey getPublicKey() {
        return this == JREBEL_ANDROID ? new KeyProvider().getPublicKey() : null;
    }

    public static LicenseProduct getByName(String name) {
        for (LicenseProduct product : values()) {
            if (product.displayName.equals(name)) {
                return product;
            }
        }
        throw new IllegalArgumentException("Unknown product " + name);
    }
}
