/*
 * Result of comparing a resource against its stored checksums.
 */
package com.talnolio.jrebel.android;

public enum ChangeStatus {

	ADDED,
	
	CHANGED,
	
	UNCHANGED;

}
