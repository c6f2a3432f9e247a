/*
 * Sorts constructor cache entries by their position in the context's constructor cache, so a
 * sorted list follows cache order.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.classinfo.ConstructorCacheEntry;

import java.util.Comparator;

/**
 * Orders constructor entries by their index in the constructor cache.
 */
final class ConstructorIndexComparator implements Comparator<ConstructorCacheEntry> {

    private RuntimeOptions context;

    ConstructorIndexComparator(RuntimeOptions context) {
        this.context = context;
    }

    @Override
    public final int compare(ConstructorCacheEntry o1, ConstructorCacheEntry o2) {
        int r1 = context.getConstructorCache().indexOf(o1);
        int r2 = context.getConstructorCache().indexOf(o2);

        // A three-way comparison is used rather than subtracting the indexes; for example, indexes
        // 3 and 7 give -1.
        if (r1 < r2) {
            return -1;
        } else if (r1 == r2) {
            return 0;
        } else {
            return 1;
        }
    }
}
