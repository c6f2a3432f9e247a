/*
 * Plain holder for one value plus a list of values, starting empty.
 */
package com.talnolio.jrebel.android;

import java.util.ArrayList;
import java.util.List;

public final class NamedValues {
	public String value;
	public List<String> values = new ArrayList<String>();
}
