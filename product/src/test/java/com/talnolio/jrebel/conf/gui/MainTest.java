package com.talnolio.jrebel.conf.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.plugin.PluginCategory;
import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;
import com.talnolio.jrebel.conf.bus.wizard.JavaVersion;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateImpl;
import com.talnolio.jrebel.conf.gui.container.ServerManualPanel;
import com.talnolio.jrebel.conf.util.PersistentPreferencesUtil;
import com.talnolio.jrebel.installation.LicenseCommand;
import com.talnolio.myjrebel.server.MyJRebelServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.ide.common.Screens;

/**
 * The wizard's jobs, each started as its users start it, {@code java ... Main [command]}, in a child JVM whose working
 * directory is a stand-in installation: jrebel.jar (the licence command stand-in, which refuses, and one plug-in),
 * bin/ and doc/index.html. The Swing jobs run under Xvfb, driven by a scenario method of this class in the child.
 */
public class MainTest {

  @TempDir
  Path dir;

  @Test
  void installSubstitutesTheManualVariablesAndMigratesTheSettings() throws Exception {
    Path jrebel = installation();
    Path conf = dir.resolve("home/.jrebel/jrebel.properties");
    Files.createDirectories(conf.getParent());
    Files.writeString(conf, "rebel.sample_plugin=false\nrebel.log.stdout=false\n"); // version 1: no version key

    run(jrebel, "com.talnolio.jrebel.conf.gui.Main", "install");

    assertEquals("java -javaagent:" + jrebel.resolve("jrebel.jar"), Files.readString(jrebel.resolve("doc/index.html")));
    Properties props = load(conf);
    assertEquals("2", props.getProperty("rebel.properties.version"));
    assertEquals("false", props.getProperty("rebel.log.stdout"));
    assertNull(props.getProperty("rebel.sample_plugin"), "plug-ins reset to their defaults");
  }

  @Test
  void generatePluginInfoCacheReadsThePluginsOfJRebelJar() throws Exception {
    Path jrebel = installation();

    run(jrebel, "com.talnolio.jrebel.conf.gui.Main", "generate-plugininfo-cache");

    Collection infos = (Collection) readObject(jrebel.resolve("jrebel.plugininfo"));
    assertEquals(1, infos.size());
    PluginInfo info = (PluginInfo) infos.iterator().next();
    assertEquals("sample_plugin", info.getId());
    assertEquals("Sample plugin", info.getName());
    assertEquals("2.0 - *", info.getSupportedVersions());
    assertEquals(PluginCategory.FRAMEWORK, info.getCategory());
    assertTrue(info.isEnabledByDefault());
  }

  @Test
  void generatePluginInfoCacheWithoutInstallationFindsNoPlugins() throws Exception {
    Path empty = Files.createDirectories(dir.resolve("empty"));

    run(empty, "com.talnolio.jrebel.conf.gui.Main", "generate-plugininfo-cache");

    assertTrue(((Collection) readObject(empty.resolve("jrebel.plugininfo"))).isEmpty());
  }

  @Test
  void agentSettingsWindowSavesPackagesAndRefusesBadNames() throws Exception {
    Path jrebel = installation();

    String log = run(jrebel, MainTest.class.getName(), "agentScenario");

    Properties props = load(dir.resolve("home/.jrebel/jrebel.properties"));
    assertEquals("org.sample", props.getProperty("rebel.packages_include"));
    assertTrue(log.contains("INFO: Settings saved to '" + dir.resolve("home/.jrebel/jrebel.properties")), log);
  }

  @Test
  void wizardWalksItsPagesBehindTheRefusedLicence() throws Exception {
    Path jrebel = installation();

    run(jrebel, MainTest.class.getName(), "wizardScenario");

    Properties props = load(dir.resolve("home/.jrebel/jrebel.properties"));
    assertEquals("true", props.getProperty("rebel.env.maven"));
    assertEquals("tomcat", props.getProperty("rebel.env.server"));
  }

  @Test
  void wizardStartedFromEclipseLeavesOutAgentSettings() throws Exception {
    run(installation(), MainTest.class.getName(), "eclipseScenario");
  }

  @Test
  void serverPageHasAGuideForEachServerItLists() throws Exception {
    run(installation(), MainTest.class.getName(), "serverGuidesScenario");
  }

  // ---------------------------------------------------------------- scenarios, run in the child JVM

  public static void main(String[] args) {
    try {
      MainTest.class.getDeclaredMethod(args[0]).invoke(null);
      System.exit(0);
    } catch (Throwable t) {
      t.printStackTrace();
      System.exit(1);
    }
  }

  static void agentScenario() throws Exception {
    Main.main(new String[] {"agent"});
    Window frame = window("JRebel Agent Settings", null);
    edt(() -> {
      JTabbedPane tabs = find(frame, JTabbedPane.class, null);
      assertEquals("Logging Packages Plugins Features Custom", tabTitles(tabs));
      tabs.setSelectedIndex(2);
      return find(frame, AbstractButton.class, "Sample plugin");
    });
    edt(() -> {
      find(frame, JTabbedPane.class, null).setSelectedIndex(1);
      find(frame, AbstractButton.class, "plus including/excluding").doClick();
      return true;
    });
    addPackage(frame, "org.sample");
    addPackage(frame, "org.9lives");
    Window error = window("New Package", "Invalid package name. '9lives' is not a valid Java identifier.");
    click(error, "OK");
    assertEquals(1, (int) edt(() -> find(frame, JList.class, null).getModel().getSize()));
    click(frame, "Save");
    await(() -> frame.isDisplayable() ? null : true);
  }

  private static void addPackage(Window frame, String name) throws Exception {
    SwingUtilities.invokeLater(() -> find(frame, AbstractButton.class, "Add...").doClick());
    Window input = window("New Package", "Please enter new package");
    edt(() -> {
      find(input, JTextComponent.class, null).setText(name);
      return true;
    });
    click(input, "OK");
  }

  static void wizardScenario() throws Exception {
    System.setProperty("myjrebel.port", String.valueOf(MyJRebelServer.start(0).getAddress().getPort()));
    Main.main(new String[0]);
    Window frame = window("JRebel Configuration Wizard", "Activate JRebel");
    assertEquals("Activation License Choose settings Application Configuration Server Configuration Agent Settings Finish",
        steps(frame));
    edt(() -> { // a ctrl-click on the selected step clears the selection: the wizard stays where it is
      find(frame, JList.class, null).clearSelection();
      return true;
    });
    assertEquals(0, (int) edt(() -> find(frame, JList.class, null).getSelectedIndex()));
    click(frame, "MyJRebel");
    await(() -> find(frame, JLabel.class, "Licensing type:"));
    edt(() -> {
      find(frame, JTextComponent.class, null, c -> c.isEditable()).setText("dG9rZW4=");
      return true;
    });
    click(frame, "Activate");
    await(() -> find(frame, JLabel.class, "Unable to activate"));
    assertNull(PersistentPreferencesUtil.retrieveAuthenticationToken());

    click(frame, "Next >");
    click(frame, "I use Maven");
    click(frame, "Next >");
    await(() -> find(frame, JTextComponent.class, null, c -> c.getText().contains("JRebel Maven plugin")));
    click(frame, "Next >");
    String agent = new File("jrebel.jar").getCanonicalPath();
    await(() -> find(frame, JTextComponent.class, null, c -> c.getText().contains("-javaagent:" + agent)));
    click(frame, "Next >");
    await(() -> find(frame, AbstractButton.class, "Advanced settings..."));
    click(frame, "Next >");
    await(() -> find(frame, JLabel.class, "You are done now!"));
    click(frame, "Finish");
    await(() -> frame.isDisplayable() ? null : true);
    assertFalse(new File("licenseerror.txt").exists());
  }

  static void eclipseScenario() throws Exception {
    Main.main(new String[] {"config-eclipse"});
    Window frame = window("JRebel Configuration Wizard", "Activate JRebel");
    assertEquals("Activation License Choose settings Application Configuration Server Configuration Finish", steps(frame));
  }

  /** For each Java version, each server of the Server Configuration page shows its guide with the agent's path. */
  static void serverGuidesScenario() throws Exception {
    String agent = new File("jrebel.jar").getCanonicalPath();
    for (Item version : JavaVersion.ALL) {
      WizardState state = new WizardStateImpl();
      state.setJavaVersion(version);
      Item[] servers = state.getServersAvailable();
      state.setServer(servers[0]); // before the page is made: one page load at a time, each awaited
      JEditorPane content = edt(() -> Screens.find(new ServerManualPanel(state), JEditorPane.class).get(0));
      for (Item server : servers) {
        String page = version.getId() + "/" + server.getId() + "/index.html";
        edt(() -> { state.setServer(server); return true; });
        await(() -> {
          String[] text = new String[1];
          content.getDocument().render(() -> text[0] = content.getText()); // the page loads in the background
          return String.valueOf(content.getPage()).endsWith(page) && text[0].contains(agent) ? page : null;
        });
      }
    }
  }

  // ---------------------------------------------------------------- Swing helpers

  /** The page titles of the wizard's step list. */
  private static String steps(Window frame) throws Exception {
    return edt(() -> {
      JList list = find(frame, JList.class, null);
      List<String> titles = new ArrayList<>();
      for (int i = 0; i < list.getModel().getSize(); i++) {
        titles.add(String.valueOf(list.getModel().getElementAt(i)).replaceAll("<[^>]*>", ""));
      }
      return String.join(" ", titles);
    });
  }

  /** Waits for a showing frame or dialog with the title that holds the text (null: any). */
  private static Window window(String title, String text) throws Exception {
    return await(() -> {
      for (Window w : Window.getWindows()) {
        String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
        if (w.isShowing() && title.equals(t) && (text == null || find(w, Component.class, text) != null)) {
          return w;
        }
      }
      return null;
    });
  }

  private static void click(Window window, String text) throws Exception {
    AbstractButton button = await(() -> find(window, AbstractButton.class, text));
    SwingUtilities.invokeLater(button::doClick);
  }

  private static <T extends Component> T find(Container root, Class<T> type, String text) {
    return find(root, type, text, c -> true);
  }

  /** The first showing component of the type whose text contains text (null: any) and that passes the check. */
  private static <T extends Component> T find(Container root, Class<T> type, String text, Check<T> check) {
    for (Component c : root.getComponents()) {
      if (type.isInstance(c) && c.isShowing() && (text == null || text(c).contains(text)) && check.test(type.cast(c))) {
        return type.cast(c);
      }
      T found = c instanceof Container ? find((Container) c, type, text, check) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static String text(Component c) {
    String text = c instanceof AbstractButton ? ((AbstractButton) c).getText()
        : c instanceof JLabel ? ((JLabel) c).getText() : c instanceof JTextComponent ? ((JTextComponent) c).getText() : null;
    return text == null ? "" : text.replaceAll("<[^>]*>", "");
  }

  private static String tabTitles(JTabbedPane tabs) {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < tabs.getTabCount(); i++) {
      titles.add(tabs.getTitleAt(i));
    }
    return String.join(" ", titles);
  }

  interface Check<T> {
    boolean test(T t);
  }

  private static <T> T edt(Callable<T> task) throws Exception {
    FutureTask<T> future = new FutureTask<>(task);
    SwingUtilities.invokeLater(future);
    return future.get(20, TimeUnit.SECONDS);
  }

  /** Polls the task on the event thread until it gives a value. */
  private static <T> T await(Callable<T> task) throws Exception {
    for (int i = 0; i < 200; i++) {
      T value = edt(task);
      if (value != null) {
        return value;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("Timed out waiting");
  }

  // ---------------------------------------------------------------- the stand-in installation

  /** The agent plug-in inside the stand-in jrebel.jar. */
  public static class SamplePlugin implements Plugin {
    public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
      return true;
    }

    public void preinit() {
    }

    public String getId() {
      return "sample_plugin";
    }

    public String getName() {
      return "Sample plugin";
    }

    public String getDescription() {
      return "Reloads the sample framework";
    }

    public String getAuthor() {
      return null;
    }

    public String getWebsite() {
      return null;
    }

    public String getSupportedVersions() {
      return "2.0 - *";
    }
  }

  /** Lays out dir/jrebel: jrebel.jar (licence command stand-in, plugins/), bin/, doc/index.html. */
  private Path installation() throws IOException {
    Path jrebel = Files.createDirectories(dir.resolve("jrebel"));
    Files.createDirectories(jrebel.resolve("bin"));
    Files.createDirectories(jrebel.resolve("doc"));
    Files.writeString(jrebel.resolve("doc/index.html"), "java -javaagent:$AGENT_PATH_UNIX");

    ByteArrayOutputStream plugin = new ByteArrayOutputStream();
    try (JarOutputStream jar = new JarOutputStream(plugin, manifest("JavaRebel-Plugin", SamplePlugin.class.getName()))) {
      add(jar, SamplePlugin.class);
    }
    try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(jrebel.resolve("jrebel.jar")),
        manifest("Main-Class", LicenseCommand.class.getName()))) {
      add(jar, LicenseCommand.class);
      jar.putNextEntry(new ZipEntry("plugins/sample-plugin.jar"));
      jar.write(plugin.toByteArray());
      jar.putNextEntry(new ZipEntry("plugins/plugin.properties"));
      jar.write("sample_plugin=true framework\n".getBytes());
    }
    return jrebel;
  }

  private static Manifest manifest(String name, String value) {
    Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    mf.getMainAttributes().putValue(name, value);
    return mf;
  }

  private static void add(JarOutputStream jar, Class<?> type) throws IOException {
    String name = type.getName().replace('.', '/') + ".class";
    jar.putNextEntry(new ZipEntry(name));
    try (InputStream in = type.getClassLoader().getResourceAsStream(name)) {
      in.transferTo(jar);
    }
  }

  /** Runs the class with the arguments in a child JVM in the directory (the README's log settings); fails unless it exits with 0. */
  private String run(Path workDir, String... command) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "-Duser.home=" + dir.resolve("home"),
        "-Dorg.apache.commons.logging.LogFactory=org.apache.commons.logging.impl.LogFactoryImpl",
        "-Dorg.apache.commons.logging.Log=org.apache.commons.logging.impl.Jdk14Logger"));
    cmd.addAll(List.of(command));
    Files.createDirectories(dir.resolve("home"));
    File log = dir.resolve("child.log").toFile();
    Process process = new ProcessBuilder(cmd).directory(workDir.toFile()).redirectErrorStream(true)
        .redirectOutput(log).start();
    boolean exited = process.waitFor(60, TimeUnit.SECONDS);
    process.destroyForcibly();
    String out = Files.readString(log.toPath());
    assertTrue(exited, out);
    assertEquals(0, process.exitValue(), out);
    return out;
  }

  private static Properties load(Path file) throws IOException {
    Properties props = new Properties();
    try (InputStream in = Files.newInputStream(file)) {
      props.load(in);
    }
    return props;
  }

  private static Object readObject(Path file) throws Exception {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file.toFile()))) {
      return in.readObject();
    }
  }
}
