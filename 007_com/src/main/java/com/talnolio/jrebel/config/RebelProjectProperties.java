/*
 * Gives a typed handle on the HashStructure kept under DATA_KEY in a PropertyStorage. It declares
 * no accessors of its own, so entries are reached through the adapter's wrapped structure.
 */
package com.talnolio.jrebel.config;

import oracle.ide.extension.RegisteredByExtension;
import oracle.javatools.data.HashStructure;
import oracle.javatools.data.HashStructureAdapter;
import oracle.javatools.data.PropertyStorage;

@RegisteredByExtension("com.talnolio.jrebel")
public final class RebelProjectProperties extends HashStructureAdapter {

	public static final String DATA_KEY = "com.talnolio.jrebel.config.RebelProjectProperties";

	private RebelProjectProperties(HashStructure hs) {
		super(hs);
	}


	public static RebelProjectProperties getInstance(PropertyStorage ps) {
		return new RebelProjectProperties(findOrCreate(ps, DATA_KEY));
	}

}
