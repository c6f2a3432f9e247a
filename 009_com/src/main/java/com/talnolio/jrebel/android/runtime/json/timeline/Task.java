/*
 * A timed interval handed out by a worker. It keeps a start time and gets a finish time once; on
 * finishing it adds itself to its worker and drops that reference. Its times can be shifted,
 * reduced to a midpoint for alignment, or copied to an anonymous form.
 */
package com.talnolio.jrebel.android.runtime.json.timeline;

public class Task {
    private final String label;
    private String anonymousLabel;
    private long start;
    private Long finish;
    private transient Worker worker;

    public Task(Worker worker, String label, long start) {
        this.worker = worker;
        this.label = label;
        this.start = start;
    }

    public String getLabel() {
        return label;
    }

    public synchronized String getAnonymousLabel() {
        return anonymousLabel;
    }

    public synchronized void setAnonymousLabel(String anonymousLabel) {
        this.anonymousLabel = anonymousLabel;
    }

    public synchronized long getStart() {
        return start;
    }

    public synchronized Long getFinish() {
        return finish;
    }

    public synchronized void setFinish(Long finish) {
        this.finish = finish;
    }

    public synchronized Long getTotal() {
        if (finish == null) {
            return null;
        }
        return finish - start;
    }

    synchronized long getAverage() {
        // Midpoint of the interval, e.g. 100 to 250 gives 100 + 150 / 2 = 175. The task must be
        // finished, or unboxing finish fails.
        return getStart() + (getFinish() - getStart()) / 2;
    }

    public void finish() {
        finish(Worker.newTimestamp());
    }

    public synchronized void finish(long time) {
        // The worker reference is cleared after registration, so a second finish is refused here
        // before it could add the task twice.
        if (finish != null) {
            throw new IllegalStateException("Task is already finished.");
        }
        setFinish(time);
        worker.addTask(this);
        worker = null;
    }

    synchronized void increment(long time) {
        start += time;
        // Shifts both ends; finish must already be set, or unboxing fails.
        finish += time;
    }

    public synchronized Task toAnonymous() {
        if (finish == null) {
            throw new IllegalStateException("Task is not finished.");
        }
        String anonymousLabel = label;
        if (this.anonymousLabel != null) {
            anonymousLabel = this.anonymousLabel;
        }
        Task anonymous = new Task(null, anonymousLabel, start);
        anonymous.finish = finish;
        return anonymous;
    }
}
