package org.zeroturnaround.jrebel.client.spi;

/** Progress of a long task, shown by the IDE. */
public interface ProgressMonitor {

  /** A monitor that shows nothing. */
  ProgressMonitor NONE = new ProgressMonitor() {
    public void subTask(String name) {
    }

    public <T> T syncExecLongRunningSubTask(String name, Task<T> task) throws Exception {
      return task.run(this);
    }

    public void done() {
    }
  };

  /** A step of a task. */
  interface Task<T> {
    T run(ProgressMonitor subMonitor) throws Exception;
  }

  void subTask(String name);

  /** Runs a long step in this thread while the IDE shows its progress. */
  <T> T syncExecLongRunningSubTask(String name, Task<T> task) throws Exception;

  void done();
}
