/*
 * Collects workers and their finished tasks and lets a caller take them out in batches. drain
 * moves every finished task into a new timeline whose times start at zero, and removeUntil drops
 * tasks that started before a cutoff. merge shifts another timeline so its reference time lines up
 * with the midpoint of a local task, then adopts its workers. The workers list is guarded by this
 * timeline's monitor and each task list by its worker's monitor, taken in that order when both are
 * needed.
 */
package com.talnolio.jrebel.android.runtime.json.timeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class Timeline {
    private final List<Worker> workers = new ArrayList<Worker>();

    /**
     * Reuses a worker with the same label, so repeated calls return one instance. The label must
     * not be null because it is compared with equals.
     */
    public synchronized Worker addWorker(String label) {
        Worker worker = getWorker(label);
        if (worker != null) {
            return worker;
        }

        worker = new Worker(label);
        workers.add(worker);
        return worker;
    }

    private synchronized Worker getWorker(String label) {
        for (Worker worker : workers) {
            if (label.equals(worker.getLabel())) {
                return worker;
            }
        }
        return null;
    }

    public void merge(RemoteTimeline timeline, Task origin) {
        if (timeline != null) {
            // Lines up midpoints. If the origin ran from 1000 to 1200 (midpoint 1100) and the
            // remote average is 60, every remote task moves by 1040, placing that average at 1100.
            long increment = origin.getAverage() - timeline.average;
            merge(timeline.timeline, increment);
        }
    }

    private synchronized void merge(Timeline timeline, Long increment) {
        if (timeline == this) {
            throw new IllegalArgumentException("Cannot merge myself.");
        }
        // The other timeline is shifted in place, then its Worker objects are added rather than
        // copied, so both timelines share them. Labels may repeat because addWorker's lookup is
        // bypassed.
        timeline.increment(increment);
        workers.addAll(timeline.workers);
    }

    private void increment(long increment) {
        for (Worker worker : workers) {
            worker.increment(increment);
        }
    }

    public synchronized void removeUntil(long lastFinished) {
        for (Iterator<Worker> wi = workers.iterator(); wi.hasNext(); ) {
            Worker worker = wi.next();
            synchronized (worker) {
                for (Iterator<Task> ti = worker.getTasks().iterator(); ti.hasNext(); ) {
                    Task task = ti.next();
                    // Removes tasks that start strictly before the cutoff: with lastFinished 500,
                    // a task starting at 400 goes and one starting at 500 stays. A worker left
                    // empty is then dropped.
                    if (task.getStart() < lastFinished) {
                        ti.remove();
                    }
                }
                if (worker.getTasks().isEmpty()) {
                    wi.remove();
                }
            }
        }
    }

    public Timeline drain() {
        Timeline timeline = new Timeline();
        drainInto(timeline);
        timeline.sortWorkers();
        if (timeline.workers.isEmpty()) {
            return timeline;
        }
        // Shifts by minus the first sorted worker's start, e.g. starts 1000 and 1200 become 0 and
        // 200. drainInto adds a worker only together with a task, so that start is non-null.
        long increment = -timeline.workers.get(0).getStart();
        timeline.increment(increment);
        return timeline;
    }

    private synchronized void drainInto(Timeline timeline) {
        for (Iterator<Worker> wi = workers.iterator(); wi.hasNext(); ) {
            Worker worker = wi.next();
            synchronized (worker) {
                Worker drainedWorker = null;
                for (Iterator<Task> ti = worker.getTasks().iterator(); ti.hasNext(); ) {
                    Task task = ti.next();
                    // Only tasks with a finish time move. The destination worker is created on the
                    // first such task, so a worker with nothing finished adds no entry.
                    if (task.getFinish() != null) {
                        if (drainedWorker == null) {
                            drainedWorker = timeline.addWorker(worker.getLabel());
                        }
                        drainedWorker.getTasks().add(task);
                        ti.remove();
                    }
                }
                if (worker.getTasks().isEmpty()) {
                    wi.remove();
                }
            }
        }
    }

    private void sortWorkers() {
        Collections.sort(workers, new Comparator<Worker>() {
            @Override
            public int compare(Worker o1, Worker o2) {
                // Orders workers by first task start, ascending, treating a worker without tasks
                // as starting at 0.
                return (int) (ObjectUtils.defaultIfNull(o1.getStart(), 0L) - ObjectUtils.defaultIfNull(o2.getStart(), 0L));
            }
        });
    }

    public synchronized Long getTotal() {
        Long start = null;
        Long finish = null;
        for (Worker worker : workers) {
            // Takes the earliest worker start and the latest worker finish, skipping nulls:
            // workers spanning 100 to 300 and 50 to 250 give 300 - 50 = 250. With no workers, or
            // no start or finish found, the result is null.
            Long workerStart = worker.getStart();
            Long workerFinish = worker.getFinish();
            if (start == null) {
                start = workerStart;
            } else if (workerStart != null && workerStart < start) {
                start = workerStart;
            }
            if (finish == null) {
                finish = workerFinish;
            } else if (workerFinish != null && workerFinish > finish) {
                finish = workerFinish;
            }
        }
        if (start == null || finish == null) {
            return null;
        }
        return finish - start;
    }

    public synchronized Timeline toAnonymous() {
        Timeline anonymous = new Timeline();
        for (Worker worker : workers) {
            // Copies each worker, so the result shares no Worker or Task objects with this
            // timeline. Any unfinished task makes Task.toAnonymous throw.
            anonymous.workers.add(worker.toAnonymous());
        }
        return anonymous;
    }
}
