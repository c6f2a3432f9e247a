/*
 * Lists a type and its supertypes depth first, caching results for the last ten types in a
 * synchronized LRU map; the cached list itself is returned, so callers share it.
 */
package com.talnolio.jrebel.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;

public final class TypeHierarchy {
	private static final Map<ClassDescriptor, List<ClassDescriptor>> hierarchyCache;

	static {
		Collections.synchronizedMap(new LRUMap(10));
		hierarchyCache = Collections.synchronizedMap(new LRUMap(10));
	}

	public static List<ClassDescriptor> getAllSupertypes(ClassDescriptor type) {
		List<ClassDescriptor> ret = hierarchyCache.get(type);
		if (ret != null) {
			return ret;
		}

		ret = new ArrayList<ClassDescriptor>();

		LinkedList<ClassDescriptor> queue = new LinkedList<ClassDescriptor>();
		queue.add(type);

		while (!queue.isEmpty()) {
			ClassDescriptor t = queue.removeFirst();
			if (ret.add(t)) {
				for (ClassDescriptor inter : t.getInterfaces()) {
					if (inter != null) {
						queue.add(0, inter);
					}
				}

				if (!t.interfaced) {
					ClassDescriptor sucu = t.getSuperClass();
					if (sucu != null) {
						queue.add(0, sucu);
					}
				}
			}
		}

		hierarchyCache.put(type, ret);

		return ret;
	}
}
