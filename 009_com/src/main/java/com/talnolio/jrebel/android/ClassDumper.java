/*
 * Writes class bytes to disk for debugging when enabled and when the class's original name matches
 * an exact name, a package prefix or a name fragment. The filters are checked in that order, and
 * the first match wins.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class ClassDumper {
	public boolean enabled;
	public String dumpDir;
	public HashMap<String, String> exactNames;
	public ArrayList<String> packagePrefixes;
	public ArrayList<String> nameFragments;

	public ClassDumper() {
		System.currentTimeMillis();
		dumpDir = "./classdump/";
		exactNames = new HashMap<String, String>();
		packagePrefixes = new ArrayList<String>();
		nameFragments = new ArrayList<String>();
		// Dumping stays off until a caller sets enabled.
		enabled = false;
	}

	public enum DumpType {ORIGINAL, INSTRUMENTED}

	public final void dumpClass(String name, byte[] bytes, DumpType type) {
		if (!enabled) {
			return;
		}
		String originalName = Conventions.originalClassName(name);
		boolean show = false;
		if (exactNames.containsKey(originalName)) {
			show = true;
		}
		if (!show) {
			for (String prefix : packagePrefixes) {
				if (originalName.startsWith(prefix)) {
					show = true;
					break;
				}
			}
		}
		if (!show) {
			for (String fragment : nameFragments) {
				if (originalName.contains(fragment)) {
					show = true;
					break;
				}
			}
		}
		if (!show) {
			return;
		}
		try {
			// For name "a/b$C" of type ORIGINAL this yields ./classdump/original/a/b_C.class.
			// Slashes stay, so nested directories are created, while : ( ) $ | " and backslash
			// become underscores.
			String dirName = dumpDir + type.name().toLowerCase() + "/";
			String fileName = name.replaceAll("[:()$|\"\\\\]", "_");
			File file = new File(dirName + fileName + ".class");
			file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(bytes);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
		}
	}
}
