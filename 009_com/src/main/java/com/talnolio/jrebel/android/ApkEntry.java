/*
 * Describes an APK by its file path and its list of filters.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Path;
import java.util.List;

public interface ApkEntry {

	Path getPath();

	List<? extends ApkFilter> getFilters();

}
