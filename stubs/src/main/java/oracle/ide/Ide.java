package oracle.ide;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for JDeveloper's Ide: the command ids that the extension.xml's actions are known by. */
public class Ide {
  private static final List<String> commands = new ArrayList<String>();

  public static synchronized int findOrCreateCmdID(String name) {
    int id = commands.indexOf(name);
    if (id < 0) {
      commands.add(name);
      id = commands.size() - 1;
    }
    return id;
  }
}
