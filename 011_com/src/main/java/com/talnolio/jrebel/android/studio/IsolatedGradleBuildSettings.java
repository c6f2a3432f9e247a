package com.talnolio.jrebel.android.studio;

/**
 * Plugin level settings.
 *
 */
public interface IsolatedGradleBuildSettings extends Toggleable {
    Boolean getEnableIsolatedGradleBuild();
}
