/*
 * Enabled state as a primitive and as a Boolean that may be null.
 */
package com.talnolio.jrebel.android.studio;

public interface Toggleable {
    boolean isEnabled();
    Boolean getEnabledValue();
}
