package oracle.ide;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import oracle.ide.model.Project;
import oracle.ide.model.Workspaces;

/** Stand-in for JDeveloper's Ide: the product, the open workspaces, the selected project, the command ids of actions. */
public class Ide {
  private static final List<String> commands = new ArrayList<String>();
  private static final Workspaces workspaces = new Workspaces();
  private static Project activeProject;
  private static Frame mainWindow;

  public static synchronized int findOrCreateCmdID(String name) {
    int id = commands.indexOf(name);
    if (id < 0) {
      commands.add(name);
      id = commands.size() - 1;
    }
    return id;
  }

  public static Workspaces getWorkspaces() {
    return workspaces;
  }

  public static Project getActiveProject() {
    return activeProject;
  }

  public static void setActiveProject(Project project) {
    activeProject = project;
  }

  public static String getProductID() {
    return "JDeveloper";
  }

  public static String getProductVersion() {
    return "12.2.1.4.0";
  }

  public static synchronized Frame getMainWindow() {
    if (mainWindow == null) mainWindow = new JFrame("JDeveloper");
    return mainWindow;
  }
}
