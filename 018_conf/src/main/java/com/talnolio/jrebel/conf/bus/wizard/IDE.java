/*
 * IDE choices for the setup wizard as Item id/label pairs; DEFAULT seeds WizardStateImpl, and ALL
 * is the table WizardStateUtil searches when reading a saved IDE id.
 */
package com.talnolio.jrebel.conf.bus.wizard;

import com.talnolio.jrebel.conf.bus.Item;

public interface IDE {
	Item ECLIPSE = new Item("eclipse", "Eclipse 3.3 or later");
	Item MYECLIPSE = new Item("myeclipse", "MyEclipse 9.1 or later");
	Item INTELLIJ_8 = new Item("intellij8", "IntelliJ IDEA 8.x/9.x");
	Item INTELLIJ_10 = new Item("intellij10", "IntelliJ IDEA X or later");
	Item NETBEANS = new Item("netbeans", "NetBeans 7.x");
	Item OTHER = new Item("other", "Other");
	
	Item DEFAULT = IDE.ECLIPSE;
	Item[] ALL = new Item[] { ECLIPSE, MYECLIPSE, INTELLIJ_8, INTELLIJ_10, NETBEANS, OTHER };
}
