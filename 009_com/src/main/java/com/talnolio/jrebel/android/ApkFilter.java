/*
 * A filter described by a kind string and a value string.
 */
package com.talnolio.jrebel.android;

public interface ApkFilter {
	
	String getKind();

	String getValue();

}
