package com.talnolio.jrebel.android.studio.services;

/**
 * Hears the named events that the service reports to the IDE.
 */
public interface EventListener {

    void onEvent(String name);

    void onEvent(String name, boolean value);
}
