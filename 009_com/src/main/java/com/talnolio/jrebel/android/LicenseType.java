package com.talnolio.jrebel.android;

public enum LicenseType {
    EVALUATION,
    COMMERCIAL,
    FREE,
    MANAGED,
    DEDICATED,
    BUSINESS,
    PERSONAL
}
