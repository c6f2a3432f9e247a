package oracle.jdeveloper.runner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.ide.runner.Starter;

/** Stand-in for JDeveloper's JStarter: starts Java runs, with the options of every registered provider. */
public class JStarter extends Starter {
  private static final List<JavaOptionProvider> providers = new ArrayList<JavaOptionProvider>();

  public static void addJavaOptionProvider(JavaOptionProvider provider) {
    providers.add(provider);
  }

  /** The options JDeveloper puts on the command line of the process (the host's part). */
  public static List<String> getJavaOptions(JRunProcess process) {
    List<String> options = new ArrayList<String>();
    for (JavaOptionProvider p : providers) options.addAll(Arrays.asList(p.getJavaOptions(process)));
    return options;
  }
}
