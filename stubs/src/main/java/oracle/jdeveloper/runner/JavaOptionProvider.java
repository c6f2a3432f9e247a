package oracle.jdeveloper.runner;

/** Stand-in for JDeveloper's JavaOptionProvider: adds JVM options to the runs that JDeveloper starts. */
public abstract class JavaOptionProvider {
  public abstract String[] getJavaOptions(JRunProcess process);
}
