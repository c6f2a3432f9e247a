package com.talnolio.jrebel.android.studio;

/**
 * Adds its properties to a metrics event.
 */
public interface PropertiesContributor {

    void accept(EventProperties.Builder builder);
}
