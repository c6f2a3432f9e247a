package com.talnolio.jrebel.android.runtime.runtime.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Numbers the strings (class names, member names, descriptors) that the service and the device share,
 * so that signatures travel as indices.
 */
public class StringCache {

    private final Map<String, Integer> indices;
    private final List<String> strings = new ArrayList<String>();

    public StringCache() {
        this(new HashMap<String, Integer>());
    }

    public StringCache(Map<String, Integer> indices) {
        this.indices = indices;
        for (Map.Entry<String, Integer> entry : indices.entrySet()) {
            put(entry.getValue(), entry.getKey());
        }
    }

    private void put(int index, String string) {
        while (strings.size() <= index) {
            strings.add(null);
        }
        strings.set(index, string);
    }

    public synchronized Integer getIndex(String string) {
        Integer index = indices.get(string);
        if (index == null) {
            index = strings.size();
            indices.put(string, index);
            put(index, string);
        }
        return index;
    }

    public synchronized String getString(Integer index) {
        return strings.get(index);
    }

    public String[] getStrings(Integer[] indices) {
        String[] result = new String[indices.length];
        for (int i = 0; i < indices.length; i++) {
            result[i] = getString(indices[i]);
        }
        return result;
    }
}
