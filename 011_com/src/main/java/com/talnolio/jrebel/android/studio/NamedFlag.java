/*
 * An immutable name with an enabled state and a default that may be null.
 */
package com.talnolio.jrebel.android.studio;

public class NamedFlag {
    private final String name;
    private final boolean enabled;
    private final Boolean enabledByDefault;

    public NamedFlag(String name, boolean enabled) {
        // The two-argument form makes the default equal to the current state.
        this(name, enabled, enabled);
    }

    public NamedFlag(String name, boolean enabled, Boolean enabledByDefault) {
        this.name = name;
        this.enabled = enabled;
        this.enabledByDefault = enabledByDefault;
    }

    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        // Prints, for example, "sync(true)".
        return name + "(" + enabled + ")";
    }
}
