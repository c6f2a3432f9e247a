/*
 * Pairs a timeline with the reference time that Timeline.merge lines up with the midpoint of a
 * local task.
 */
package com.talnolio.jrebel.android.runtime.json.timeline;

public class RemoteTimeline {
    public final Timeline timeline;
    public final long average;

    RemoteTimeline(Timeline timeline, long average) {
        this.timeline = timeline;
        this.average = average;
    }
}
