/*
 * Each of the eight features is keyed by the prefix plus its constant name, so Kotlin gives
 * disableInstrumentingKotlin.
 */
package com.talnolio.jrebel.android.studio;

public enum InstrumentationFeature {

    Core,
    Arrays,
    Reflection,
    JavaFeatures,
    FrameworkCore,
    FrameworkReload,
    Libraries,
    Kotlin;

    private static final String DISABLE_PROPERTY_PREFIX = "disableInstrumenting";

    public String getPropertyName() {
        return DISABLE_PROPERTY_PREFIX + name();
    }

}
