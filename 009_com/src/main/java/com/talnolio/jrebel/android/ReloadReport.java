/*
 * Mutable record of one reload's change counts and timings; ServiceReloader.doReload fills one in
 * and returns it. Boxed Long fields may stay null when a stage was not measured, and the
 * service-time breakdown counts those as zero.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.timeline.Worker;
import com.zt.jrebel.android.ide.spi.json.Timing;

import java.util.List;

public final class ReloadReport {

    public long startedAt;

    public int changedClasses;
    public int addedClasses;
    public int changedAndroidResources;
    public int changedClassPathResources;
    public int dexChanges;

    public Worker worker;
    public Long gradleMillis;
    public long serviceMillis;
    public long classesMillis;
    public Long androidResourcesMillis;
    public Long classPathResourcesMillis;
    public Long dexMillis;
    public Long bundleMillis;
    public long overheadMillis;
    public Long resourcePackageMillis;
    public Long packageMillis;
    public long otherMillis;
    public long transferMillis;
    public Long transferSize;
    public long totalMillis;

    public long reactedMillis;
    public long agentMillis;
    public String reloadedFrom;
    public List<Timing> timings;

    /**
     * Android and class-path resource counts are left out here. doReload checks them separately
     * before deciding a reload is empty.
     */
    public final boolean hasChanges() {
        return changedClasses > 0 || dexChanges > 0;
    }

}
