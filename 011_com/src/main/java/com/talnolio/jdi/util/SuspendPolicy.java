/*
 * Enumerates suspend policies ALL, THREAD and NONE, plus UNKNOWN.
 */
package com.talnolio.jdi.util;

public enum SuspendPolicy {

	ALL(), THREAD(), NONE(), UNKNOWN();
}
