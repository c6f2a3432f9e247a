/*
 * Java version choices as Item id/label pairs; the selected one decides which Server list
 * getServersAvailable returns.
 */
package com.talnolio.jrebel.conf.bus.wizard;

import com.talnolio.jrebel.conf.bus.Item;

public interface JavaVersion {
	Item V15_PLUS = new Item("java15", "Java 5 or later");
	Item V14 = new Item("java14", "Java 1.4");
	Item IBM = new Item("ibm", "IBM JDK");
	
	Item DEFAULT = V15_PLUS;
	Item[] ALL = new Item[] { V15_PLUS, V14, IBM };
}
