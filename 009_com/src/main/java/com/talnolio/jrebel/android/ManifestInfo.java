/*
 * Plain holder for a package name and minimum and target SDK levels.
 */
package com.talnolio.jrebel.android;

public final class ManifestInfo {
	public String packageName;
	public Integer minSdk;
	public Integer targetSdk;
}
