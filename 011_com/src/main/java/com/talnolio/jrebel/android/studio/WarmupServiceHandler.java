package com.talnolio.jrebel.android.studio;

/**
 * The project's warm-up services: the service started ahead of a run to prepare its Gradle caches
 * ({@link WarmupServiceInfo}).
 */
public class WarmupServiceHandler {
}
