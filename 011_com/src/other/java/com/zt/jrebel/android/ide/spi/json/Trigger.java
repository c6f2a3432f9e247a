/*
 * Mutable data holder for an event time, a trigger time and the reload source; its toString leaves
 * out eventAt.
 */
package com.zt.jrebel.android.ide.spi.json;

public class Trigger {
    public long eventAt;
    public long triggerAt;
    public String reloadedFrom;

    public Trigger(long eventAt, long triggerAt, String reloadedFrom) {
        this.eventAt = eventAt;
        this.triggerAt = triggerAt;
        this.reloadedFrom = reloadedFrom;
    }

    @Override
    public String toString() {
        return "Trigger{" +
                "triggerAt=" + triggerAt +
                ", reloadedFrom='" + reloadedFrom + '\'' +
                '}';
    }
}
