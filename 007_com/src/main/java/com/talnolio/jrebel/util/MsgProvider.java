/*
 * Looks up text in the "messages" resource bundle, loaded once when the class is initialised, and
 * formats it with arguments when any are given.
 */
package com.talnolio.jrebel.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

public class MsgProvider {

	private static final ResourceBundle BUNDLE;
	static {
		BUNDLE = ResourceBundle.getBundle("messages");
	}

	public static String getMsg(String key) {
		// The key is trimmed, so " title " looks up "title"; a null or blank key is rejected.
		String k = StringUtils.trimToNull(key);

		if (k == null) {
			throw new IllegalArgumentException("Argument is null or empty string");
		}
		try {
			return BUNDLE.getString(k);
		}
		catch (MissingResourceException e) {
			// A missing key yields a marker string such as "???_title" instead of an exception.
			return "???_" + k; //$NON-NLS-1$
		}
	}

	public static String getMsg(String key, Object... args) {
		String msg = getMsg(key);
		// The fallback marker also goes through format, so a missing key still returns text.
		return String.format(msg, args);
	}
}
