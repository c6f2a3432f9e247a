/*
 * Builds a NoSuchMethodError named owner.selector, where the numeric selector is turned into text
 * by ClassNameNormalizer's default context.
 */
package com.talnolio.jrebel.android.runtime.reflect;

import com.talnolio.jrebel.android.ClassNameNormalizer;

public class MethodReflectionUtil {

	public static NoSuchMethodError resolveSelectorError(String self, int selector) {
		String actualSelector = ClassNameNormalizer.getInstance().resolveSelector(selector, ClassNameNormalizer.getDefaultContext());
		return new NoSuchMethodError(self + '.' + actualSelector);
	}
	
}
