/*
 * Operating system choices; DEFAULT is chosen once at class load, where an os.name starting with
 * "Windows" gives WINDOWS and any other value gives UNIX.
 */
package com.talnolio.jrebel.conf.bus.wizard;

import com.talnolio.jrebel.conf.bus.Item;

public interface OperatingSystem {
	Item WINDOWS = new Item("win", "Windows");
	Item UNIX = new Item("unix", "Unix-like (Linux, Mac OS X, etc)");

	Item DEFAULT = System.getProperty("os.name").startsWith("Windows") ? WINDOWS : UNIX;
	Item[] ALL = new Item[] { WINDOWS, UNIX };
}
