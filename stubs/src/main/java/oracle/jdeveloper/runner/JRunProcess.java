package oracle.jdeveloper.runner;

import oracle.ide.runner.Starter;
import oracle.jdeveloper.library.JDK;

/** Stand-in for JDeveloper's JRunProcess: a run about to start, its starter and the project's JDK. */
public class JRunProcess {
  private final Starter starter;
  private final JDK jdk;
  private final boolean running;

  public JRunProcess(Starter starter, JDK jdk, boolean running) {
    this.starter = starter;
    this.jdk = jdk;
    this.running = running;
  }

  public Starter getStarter() {
    return starter;
  }

  public JDK getJdkDefinition() {
    return jdk;
  }

  public boolean canStart() {
    return !running;
  }

  public boolean canTerminate() {
    return running;
  }
}
