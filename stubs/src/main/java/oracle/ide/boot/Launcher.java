package oracle.ide.boot;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ide.extension.Extension;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.ide.Addin;
import oracle.ide.Context;
import oracle.ide.ExtensionRegistry;
import oracle.ide.Ide;
import oracle.ide.config.Preferences;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for JDeveloper's start (the host's part): reads every META-INF/extension.xml on the class path, creates the
 * actions with their controllers and the addins (initialize), opens PROJECT_DIR as the workspace's selected project and
 * performs the actions named after it, or opens the settings pages named (a page is created when it is opened):
 * {@code java -cp ... oracle.ide.boot.Launcher PROJECT_DIR [ACTION_ID | PAGE_ID ...]}.
 * A class that the extension.xml names and that can't be loaded is reported and left out.
 */
public class Launcher {
  private static final Map<String, Element> pages = new LinkedHashMap<String, Element>();

  public static void main(String[] args) throws Exception {
    start();
    Project project = new Project(new File(args[0]).getAbsoluteFile());
    Workspace workspace = new Workspace();
    workspace.projects().add(project);
    Ide.getWorkspaces().workspaces().add(workspace);
    Ide.setActiveProject(project);
    Context context = new Context(workspace, project);
    for (int i = 1; i < args.length; i++) {
      if (pages.containsKey(args[i])) {
        open(args[i], project);
        continue;
      }
      IdeAction action = perform(args[i], context);
      System.out.println(args[i] + ": " + action.getValue(Action.NAME) + (action.getState() ? " (on)" : ""));
    }
  }

  public static void start() throws Exception {
    Enumeration<URL> urls = Launcher.class.getClassLoader().getResources("META-INF/extension.xml");
    List<Element> addins = new ArrayList<Element>();
    while (urls.hasMoreElements()) {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urls.nextElement().toString());
      Element extension = doc.getDocumentElement();
      ExtensionRegistry.getExtensionRegistry().register(new Extension(extension.getAttribute("id"), extension.getAttribute("version")));
      for (Element action : elements(doc, "action")) {
        Controller controller = (Controller) create(text(action, "controller-class"));
        if (controller != null) {
          new IdeAction(action.getAttribute("id"), text(action, "name"), "true".equals(action.getAttribute("toggle")), controller);
        }
      }
      for (Element page : elements(doc, "page")) {
        pages.put(page.getAttribute("id"), page);
      }
      addins.addAll(elements(doc, "addin"));
    }
    for (Element addin : addins) {
      Addin a = (Addin) create(addin.getTextContent().trim());
      if (a != null) a.initialize();
    }
  }

  public static IdeAction perform(String actionId, Context context) {
    IdeAction action = IdeAction.find(Ide.findOrCreateCmdID(actionId));
    if (action == null) throw new IllegalArgumentException("No action " + actionId);
    action.performAction(context);
    return action;
  }

  /**
   * What JDeveloper does when the user opens a settings page: a project's page edits the project, the others the preferences.
   * As in JDeveloper, the page is created, shown and left on the event dispatch thread.
   */
  public static DefaultTraversablePanel open(final String pageId, final Project project) {
    if (!SwingUtilities.isEventDispatchThread()) {
      final DefaultTraversablePanel[] opened = new DefaultTraversablePanel[1];
      try {
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            opened[0] = open(pageId, project);
          }
        });
      } catch (InvocationTargetException e) {
        throw new IllegalStateException("Can't open " + pageId, e.getCause());
      } catch (InterruptedException e) {
        throw new IllegalStateException("Can't open " + pageId, e);
      }
      return opened[0];
    }
    Element page = pages.get(pageId);
    DefaultTraversablePanel panel = (DefaultTraversablePanel) create(text(page, "traversable-class"));
    TraversableContext context = new TraversableContext("/projectProperties".equals(page.getAttribute("parent-idref")) ? project : Preferences.getPreferences());
    panel.onEntry(context);
    if (!GraphicsEnvironment.isHeadless()) {
      JDialog dialog = new JDialog(Ide.getMainWindow(), text(page, "label"), Dialog.ModalityType.APPLICATION_MODAL);
      dialog.setContentPane(panel);
      dialog.pack();
      dialog.setVisible(true);
    }
    panel.onExit(context);
    return panel;
  }

  /** The settings pages, created as when they are opened. */
  public static List<Object> getPages() {
    List<Object> created = new ArrayList<Object>();
    for (Element page : pages.values()) {
      Object panel = create(text(page, "traversable-class"));
      if (panel != null) created.add(panel);
    }
    return created;
  }

  private static Object create(String className) {
    try {
      Constructor<?> c = Class.forName(className).getDeclaredConstructor();
      c.setAccessible(true);
      return c.newInstance();
    } catch (ClassNotFoundException e) {
      System.err.println("extension.xml: " + className + " is not on the class path, left out");
      return null;
    } catch (Exception e) {
      throw new IllegalStateException("Cannot create " + className, e);
    }
  }

  private static List<Element> elements(Document doc, String name) {
    NodeList nodes = doc.getElementsByTagName(name);
    List<Element> result = new ArrayList<Element>();
    for (int i = 0; i < nodes.getLength(); i++) result.add((Element) nodes.item(i));
    return result;
  }

  private static String text(Element e, String child) {
    NodeList nodes = e.getElementsByTagName(child);
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
  }
}
