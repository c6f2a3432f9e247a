package com.talnolio.jrebel.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;

public final class TypeHierarchy {
	private static final Map<ClassId, List<ClassId>> hierarchyCache;

	static {
		Collections.synchronizedMap(new LRUMap(10));
		hierarchyCache = Collections.synchronizedMap(new LRUMap(10));
	}

	public static List<ClassId> getAllSupertypes(ClassId type) {
		List<ClassId> ret = hierarchyCache.get(type);
		if (ret != null) {
			return ret;
		}

		ret = new ArrayList<ClassId>();

		LinkedList<ClassId> queue = new LinkedList<ClassId>();
		queue.add(type);

		while (!queue.isEmpty()) {
			ClassId t = queue.removeFirst();
			if (ret.add(t)) {
				for (ClassId inter : t.getInterfaces()) {
					if (inter != null) {
						queue.add(0, inter);
					}
				}

				if (!t.interfaced) {
					ClassId sucu = t.getSuperClass();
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
