/*
 * A labelled lane of tasks. Tasks it creates stay outside its list until they finish and are then
 * appended in finishing order. Its start and finish are read from the first and last entries of
 * that list, and its midpoint feeds the remote-timeline factory.
 */
package com.talnolio.jrebel.android.runtime.json.timeline;

import java.util.ArrayList;
import java.util.List;

public class Worker {
    private final String label;
    private final List<Task> tasks = new ArrayList<Task>();

    public Worker(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Not synchronized; Timeline locks on this worker before iterating or changing the list.
     */
    List<Task> getTasks() {
        return tasks;
    }

    synchronized boolean isEmpty() {
        return tasks.isEmpty();
    }

    public synchronized Long getStart() {
        if (tasks.isEmpty()) {
            return null;
        }
        return tasks.get(0).getStart();
    }

    public synchronized Long getFinish() {
        if (tasks.isEmpty()) {
            return null;
        }
        return tasks.get(tasks.size() - 1).getFinish();
    }

    synchronized long getAverage() {
        // Midpoint of the first start and the last finish. An empty worker fails on unboxing,
        // which is why the factory checks isEmpty first.
        return getStart() + (getFinish() - getStart()) / 2;
    }

    synchronized void increment(long time) {
        for (Task task : tasks) {
            task.increment(time);
        }
    }

    public Task addTask() {
        return addTask(newTimestamp());
    }

    public Task addTask(String label) {
        return addTask(label, newTimestamp());
    }

    public Task addTask(long start) {
        return addTask(null, start);
    }

    public Task addTask(String label, long start) {
        // The new task is not added here; it joins the list only when it is finished.
        return new Task(this, label, start);
    }

    synchronized void addTask(Task task) {
        tasks.add(task);
    }

    public synchronized Worker toAnonymous() {
        Worker anonymous = new Worker(label);
        for (Task task : tasks) {
            anonymous.tasks.add(task.toAnonymous());
        }
        return anonymous;
    }

    public static long newTimestamp() {
        return System.currentTimeMillis();
    }
}
