package com.talnolio.jrebel.android;

public enum LicenseProduct {
    JREBEL("JRebel"),
    JREBEL_ANDROID("JRebel for Android");

    public final String displayName;

    LicenseProduct(String displayName) {
        this.displayName = displayName;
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
