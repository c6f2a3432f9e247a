/*
 * Three logcat presets, each holding filter arguments and excluded tags.
 */
package com.talnolio.jrebel.android.studio;

public enum LogcatLevel {
    ALL(new String[0], null),
    /**
     * Starts with "-s" followed by tag:priority specs and bare tag names, plus four tags kept in a
     * separate exclusion array.
     */
    DEFAULT(new String[] {
            "-s",
            "AndroidRuntime:W",
            "art:W",
            "dalvikvm:W",
            "DefContainer:W",
            "PackageParser:W",
            "ResourceType:W",
            "DEBUG:I",
            "libc:F",
            "StrictMode:D",
            "InputDispatcher:I",
            "WindowManager:I",
            "ImageView:W",
            "JRebel",
            "System.out",
            "System.err"
    }, new String[] {
            "ActivityManager",
            "DEBUG",
            "dex2oat",
            "PackageManager"
    }),
    /**
     * ALL uses an empty filter array and OFF a null one; both have null excluded tags.
     */
    OFF(null, null);

    private final String[] filterArgs;
    private final String[] excludedTags;

    LogcatLevel(String[] filterArgs, String[] excludedTags) {
        this.filterArgs = filterArgs;
        this.excludedTags = excludedTags;
    }
}
