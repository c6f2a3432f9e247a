/*
 * Predicate over resource paths that decides which entries a filtered class path exposes.
 */
package com.talnolio.jrebel.android;

public interface ClassNameFilter {
	boolean accepts(String path);
}
