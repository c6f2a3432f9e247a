package com.talnolio.jrebel.android.studio;

/**
 * Defines a run type.
 */
public enum RunType {

    // instant run only
    HOT_WARM("Hot/Warm swap"), // marked by "Hotswapping changes" or "Hot swapped changes" message
    COLD("Cold swap"), // marked by "Cold swapped changes" or "adb shell am start ..." message
    UNSUPPORTED("Unsupported change"), // marked by "push" after deploy

    // regular run/debug
    REGULAR_RUN("Regular run"),
    REGULAR_DEBUG("Regular debug"),

    RUN("Run");

    private final String label;

    /**
     * RunTimingMetrics sends the label as "Run Type", not the constant name.
     */
    RunType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
