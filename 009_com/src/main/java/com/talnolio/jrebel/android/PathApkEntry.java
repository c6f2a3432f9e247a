/*
 * An ApkEntry made from a single path; it never has filters and returns the shared list from
 * Collections.emptyList.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

public final class PathApkEntry implements ApkEntry {

	private final Path path;

	public PathApkEntry(Path path) {
		this.path = path;
	}

	@Override
	public Path getPath() {
		return path;
	}

	@Override
	public List<? extends ApkFilter> getFilters() {
		return Collections.emptyList();
	}

}
