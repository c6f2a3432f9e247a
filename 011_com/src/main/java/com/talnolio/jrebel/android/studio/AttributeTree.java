/*
 * Extends AttributeNode into a two-level map in which a top-level key may hold a nested
 * AttributeNode group. The copy constructor and copy() duplicate a tree, replacing each nested
 * node value with the result of AttributeNodes.copy instead of sharing it. put(group, key, value)
 * writes into a group that getOrCreateChild creates on demand.
 */
package com.talnolio.jrebel.android.studio;

import java.util.Iterator;

public class AttributeTree extends AttributeNode {
    /**
     * Initialize with empty tree
     */
    public AttributeTree() {
    }

    /**
     * Null values in the template are skipped, so the new tree holds only the template's non-null
     * entries.
     */
    public AttributeTree(AttributeTree template) {
        super();
        Iterator<String> keys = template.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object v = template.get(k);
            if (v != null) {
                if (v instanceof AttributeNode) {
                    AttributeNode treeValue = (AttributeNode) v;
                    v = AttributeNodes.copy(treeValue);
                }
                AttributeNodes.put(this, k, v);
            }
        }
    }

    /**
     * A null value removes key from the group instead of storing null, but the group itself is
     * still created if it was absent.
     */
    public void put(String groupKey, String key, Object value) {
        if (value != null) {
            AttributeNodes.put(getOrCreateChild(groupKey), key, value);
        } else {
            AttributeNode child = getOrCreateChild(groupKey);
            child.remove(key);
        }
    }

    public AttributeTree copy() {
        return new AttributeTree(this);
    }

    public AttributeTree addKeys(String[] strings) {
        AttributeNodes.addKeys(this, strings);
        return this;
    }

    public AttributeTree addAll(AttributeNode properties) {
        AttributeNodes.addAll(this, properties);
        return this;
    }

    /**
     * If key already holds a value that is not an AttributeNode, that value is overwritten by a
     * fresh empty node and is lost.
     */
    private AttributeNode getOrCreateChild(String key) {
        Object child = get(key);
        if (child == null || !(child instanceof AttributeNode)) {
            child = new AttributeNode();
            AttributeNodes.put(this, key, child);
        }
        return (AttributeNode) child;
    }

}
