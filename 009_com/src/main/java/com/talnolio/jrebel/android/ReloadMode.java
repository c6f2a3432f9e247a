package com.talnolio.jrebel.android;

/**
 * Whether classes are instrumented to be reloaded (the app's own) or not (its libraries).
 */
public enum ReloadMode {
    RELOADABLE,
    NOT_RELOADABLE
}
