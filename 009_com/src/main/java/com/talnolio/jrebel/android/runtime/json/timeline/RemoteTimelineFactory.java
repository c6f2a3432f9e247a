/*
 * Builds RemoteTimeline values from the midpoint of a finished task or of a worker's tasks. An
 * empty worker gives null, which Timeline.merge ignores.
 */
package com.talnolio.jrebel.android.runtime.json.timeline;

/**
 * Helper class to handle timelines in timelines
 */
public class RemoteTimelineFactory {

    public static RemoteTimeline newTimeline(Timeline timeline, Task task) {
        return new RemoteTimeline(timeline, task.getAverage());
    }

    public static RemoteTimeline newTimeline(Timeline timeline, Worker worker) {
        if (worker.isEmpty()) {
            return null;
        }
        return new RemoteTimeline(timeline, worker.getAverage());
    }
}
