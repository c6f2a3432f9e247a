package com.talnolio.jrebel.android.studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.talnolio.jrebel.android.studio.license.LicenseComponent;
import com.talnolio.jrebel.android.studio.metrics.MetricsComponent;
import com.talnolio.jrebel.android.studio.ui.trial.TrialExtension;
import com.talnolio.licensing.UserLicense;
import com.zt.jrebel.android.metrics.crash.CrashReporter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Android Studio plug-in in the Android Studio stand-in: licence actions and dialogs, feedback, metrics and crashes, balloons. */
class LicenseFeedbackMetricsTest {

  static Path home;
  static HttpServer signup;
  static Application previous;
  static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

  @BeforeAll
  static void start() throws Exception {
    home = Files.createTempDirectory("jra-home");
    System.setProperty("jrebelAndroidHomeDir", home.toString());
    // the sign-up endpoint's stand-in: it refuses
    signup = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    signup.createContext("/", exchange -> {
      byte[] body = "{\"status\":403,\"content\":\"Trial sign-up refused\"}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(403, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    signup.start();
    System.setProperty("jrebel.android.signup.url", "http://127.0.0.1:" + signup.getAddress().getPort());
    // the crash endpoint's stand-in: it keeps what it is sent
    signup.createContext("/crash", exchange -> {
      received.add(new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8));
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    System.setProperty("jrebel.android.crash.url", "http://127.0.0.1:" + signup.getAddress().getPort() + "/crash");
    System.setProperty("jrebel.android.metrics", "true");
    // the feedback endpoint's stand-in: it keeps what it is sent
    signup.createContext("/feedback", exchange -> {
      received.add(new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.ISO_8859_1));
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    System.setProperty("jrebel.android.feedback.url", "http://127.0.0.1:" + signup.getAddress().getPort());
    previous = ApplicationManager.getApplication();
    ApplicationManager.setApplication(StudioHost.application());
  }

  @AfterAll
  static void stop() {
    ApplicationManager.setApplication(previous);
    signup.stop(0);
    System.clearProperty("jrebel.android.signup.url");
    System.clearProperty("jrebel.android.crash.url");
    System.clearProperty("jrebel.android.metrics");
    System.clearProperty("jrebel.android.feedback.url");
    System.clearProperty("jrebelAndroidHomeDir");
  }

  @Test
  void withoutALicenseOnlyActivateIsOffered() {
    assertTrue(visible("JRebelAndroidActivate"));
    assertFalse(visible("JRebelAndroidGetStarted"));
    assertFalse(visible("JRebelAndroidLicenseInformation"));
    assertFalse(visible("JRebelAndroidActivateWithFile"));
  }

  @Test
  void aTamperedLicenseFileIsRefusedAndShown() throws Exception {
    UserLicense file = new UserLicense();
    set(file, "license", LicenseParserTest.serialize(Collections.singletonMap("product", "JRebel for Android")));
    set(file, "signature", new byte[] {1, 2, 3});
    Path licenseFile = Files.write(home.resolve("tampered.lic"), LicenseParserTest.serialize(file));
    String error = activate((dialog, callback) -> dialog.activateWithLicenseFile(licenseFile, callback));
    assertTrue(error.startsWith("Invalid license"), error);
    assertFalse(LicenseComponent.getLicenseManager().getSelectedLicense().isActivated());
    assertFalse(new File(home.toFile(), "jrebel-android.lic").exists());
  }

  @Test
  void aRefusedTrialSignUpAndLicenseServerAreShown() throws Exception {
    ActivationData form = new ActivationData(true, "Ada", "Lovelace", "Analytical Engines", "ada@example.com", "555");
    assertEquals("Trial sign-up refused", activate((dialog, callback) -> dialog.submitActivation(form, callback)));
    LicenseServerConf server = LicenseServerConf.create("http://127.0.0.1:" + signup.getAddress().getPort() + "/group", "ada@example.com", true);
    String refused = activate((dialog, callback) -> dialog.activateWithLicenseServer(server, callback));
    assertFalse(refused.isEmpty());
    assertTrue(visible("JRebelAndroidActivate"));
  }

  @Test
  void metricsStartForALicenseKeyAndCrashesAreSent() throws Exception {
    MetricsComponent metrics = JRebelApplicationComponent.getMetricsComponent();
    metrics.setTemporaryFreeMetrics("key-1");
    assertEquals("key-1", metrics.getMetricsOrNull().getLicenseKey());
    assertEquals(metrics.getVersion(), metrics.getFirstInstalledVersion());
    metrics.getCrashReporterOrNull().report(CrashReporter.Severity.error, new IllegalStateException("boom"));
    String report = received.poll(20, TimeUnit.SECONDS);
    assertTrue(report.contains("\"user\":\"key-1\"") && report.contains("boom"), report);
  }

  @Test
  void anExpiredLicenseStopsTheRunWithTheExpiredLicenseDialog() throws Exception {
    LicenseComponent.getLicenseManager().selectLicense(
        new LeaseLicenseWrapper("ada@example.com", Activation.builder().guid("guid-1").validUntil(DateTime.now().minusDays(1)).build()));
    TrialExtension noTrial = new TrialExtension() {
      public void refreshTrial() {
      }

      public boolean isTrialActive() {
        return false;
      }
    };
    CompletableFuture<Boolean> run = CompletableFuture.supplyAsync(() -> DialogIds.checkTrial(null, noTrial));
    JLabel[] title = new JLabel[1];
    for (int i = 0; i < 100 && title[0] == null; i++) {
      Thread.sleep(100);
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) {
          JLabel label = w.isVisible() && w instanceof JDialog ? find(w, JLabel.class, l -> String.valueOf(l.getText()).contains("license expired")) : null;
          if (label != null) {
            title[0] = label;
            w.dispose();
          }
        }
      });
    }
    try {
      assertTrue(title[0] != null);
      assertFalse(run.get(10, TimeUnit.SECONDS));
    } finally {
      LicenseComponent.getLicenseManager().selectLicense(new NullLicenseWrapper());
    }
  }

  @Test
  void theTrialFormCatchesAnEmptyEmail() throws Exception {
    JLabel[] error = new JLabel[1];
    SwingUtilities.invokeAndWait(() -> {
      Container form = new FirstTimeActivationDialog(null, null).getContentPane();
      List<StyledTextField> fields = new ArrayList<>();
      find(form, StyledTextField.class, f -> !fields.add(f));
      for (int i = 0; i < fields.size(); i++) fields.get(i).setText(i == 2 ? "" : "Ada"); // first, last, e-mail, phone, company
      find(form, JCheckBox.class, c -> c.getText().startsWith("I agree")).setSelected(true);
      ActionButton trial = find(form, ActionButton.class, b -> b.getText().contains("trial"));
      for (int id : new int[] {MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
        trial.dispatchEvent(new MouseEvent(trial, id, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
      }
      error[0] = find(form, JLabel.class, l -> l.getText() != null && l.getText().contains("All fields are required"));
    });
    assertTrue(error[0] != null && error[0].isVisible());
  }

  @Test
  void feedbackWithNoLogsIsSentFromTheDialogAndABalloonSaysSo() throws Exception {
    Project project = new Project(home.toFile());
    SwingUtilities.invokeAndWait(() -> perform("JRebelAndroidFeedback", project));
    SwingUtilities.invokeAndWait(() -> {
      Window dialog = Arrays.stream(Window.getWindows()).filter(w -> w.isVisible() && w instanceof JDialog
          && find(w, JButton.class, b -> "Send".equals(b.getText())) != null).findFirst().get();
      find(dialog, JTextField.class, f -> true).setText("ada@example.com");
      JButton send = find(dialog, JButton.class, b -> "Send".equals(b.getText()));
      send.dispatchEvent(new MouseEvent(send, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_DOWN_MASK, 1, 1, 1, false, MouseEvent.BUTTON1));
    });
    String upload = received.poll(20, TimeUnit.SECONDS);
    assertTrue(upload.contains("User triggered") || upload.contains("USER_TRIGGERED"), upload);
    assertTrue(upload.contains("report.txt") && upload.contains("comments") && !upload.contains("logs/"));
    assertTrue(balloonShown(project, "Feedback sent."));
  }

  @Test
  void aCrashShowsABalloonWithAFeedbackLink() throws Exception {
    Project project = new Project(Files.createTempDirectory("project").toFile());
    NotificationsImpl.showCrashNotification(project, "ada@example.com");
    assertTrue(balloonShown(project, "sending logs and feedback"));
  }

  private static boolean visible(String id) {
    return perform(id, null).isVisible();
  }

  private static Presentation perform(String id, Project project) {
    AnAction action = PluginManager.createInstance(StudioHost.PLUGIN.getAction(id).getAttributeValue("class"), AnAction.class);
    AnActionEvent event = new AnActionEvent(dataId -> DataKeys.PROJECT.getName().equals(dataId) ? project : null,
        action.getTemplatePresentation().clone());
    action.update(event);
    if (project != null && event.getPresentation().isVisible()) action.actionPerformed(event);
    return event.getPresentation();
  }

  private static <T extends Component> T find(Container container, Class<T> type, Predicate<T> which) {
    for (Component child : container.getComponents()) {
      if (type.isInstance(child) && which.test(type.cast(child))) return type.cast(child);
      T found = child instanceof Container ? find((Container) child, type, which) : null;
      if (found != null) return found;
    }
    return null;
  }

  /** Waits up to 10 s for a balloon on the project's frame whose text contains the given one. */
  private static boolean balloonShown(Project project, String text) throws Exception {
    for (int i = 0; i < 100; i++) {
      String[] shown = {""};
      SwingUtilities.invokeAndWait(() -> {
        JEditorPane pane = find(WindowManager.getInstance().getFrame(project).getLayeredPane(), JEditorPane.class, p -> true);
        shown[0] = pane == null ? "" : pane.getText();
      });
      if (shown[0].contains(text)) return true;
      Thread.sleep(100);
    }
    return false;
  }

  /** Runs an activation of the first-time activation dialog and returns the error that the dialog's page is given. */
  private static String activate(BiConsumer<LicenseDialogBase, ActivationListener.ErrorCallback> activation) throws Exception {
    CompletableFuture<String> error = new CompletableFuture<>();
    SwingUtilities.invokeAndWait(() -> activation.accept(new FirstTimeActivationDialog(null, null), e -> error.complete(e.getMessage())));
    return error.get(20, TimeUnit.SECONDS);
  }

  private static void set(Object target, String name, Object value) throws Exception {
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }
}
