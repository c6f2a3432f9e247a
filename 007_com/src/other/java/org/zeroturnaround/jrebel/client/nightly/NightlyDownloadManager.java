/*
 * Downloads and installs the JRebel nightly agent and decides the state of the IDE buttons that
 * offer it. NightlyLookup supplies the latest nightly version and timestamp. downloadLatest claims
 * the downloadRunning flag and hands the work to a single worker thread. That thread queries the
 * version again, reuses or rebuilds a per-timestamp cache directory under the user home, downloads
 * the zip to a temp file and extracts it. Progress goes to a NightlySetupListener as state
 * changes, and every way a download ends (success, error or cancel) clears downloadRunning so a
 * new download or refresh can start.
 */
package org.zeroturnaround.jrebel.client.nightly;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.bundled.org.apache.commons.io.input.ProxyInputStream;
import org.zeroturnaround.bundled.org.apache.commons.lang3.tuple.Pair;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.AgentValidationUtil;
import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.update.PluginLatestVersion;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Util to handle retrieval of nightly builds.
 */
public class NightlyDownloadManager {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NightlyDownloadManager.class);

  /**
   * Fixed download location; the zip fetched does not depend on the dto, which only picks the
   * cache directory and temp file name.
   */
  private static final String NIGHTLY_URL = "https://updates.example/jrebel/jrebel-nightly.zip";

  /**
   * Created eagerly; the constructor is package-private, so getInstance is the way in from other
   * packages.
   */
  private static final NightlyDownloadManager instance = new NightlyDownloadManager();

  /**
   * Each pair is (enabled, tooltip) for the download button; only the downloadable state has
   * enabled true and a null tooltip.
   */
  public static final Pair<Boolean, String> BUTTON_STATE_DOWNLOAD_IN_PROGRESS = Pair.of(false, "Downloading nightly build ..");
  public static final Pair<Boolean, String> BUTTON_STATE_CANNOT_GET_BUILD_INFO = Pair.of(false, "Cannot download nightly build info from the server.");
  public static final Pair<Boolean, String> BUTTON_STATE_ALREADY_LATEST = Pair.of(false, "You are already running on latest nightly build.");
  public static final Pair<Boolean, String> BUTTON_STATE_CAN_DOWNLOAD = Pair.of(true, null);

  /**
   * One worker thread, so download jobs run one at a time; downloadRunning keeps a second job from
   * being queued at all.
   */
  private final ExecutorService executor = ExecutorUtil.newSingleThreadExecutor("rebel-nightly-download-%d");

  private final NightlyLookup nightlyLookup = new NightlyLookup();
  /**
   * True from a successful claim in downloadLatest until stopSuccess, stopError or the cancel
   * handler resets it.
   */
  private final AtomicBoolean downloadRunning = new AtomicBoolean(false);
  /**
   * Builds a new client for each downloadToFile call, which closes it afterwards when it is
   * Closeable.
   */
  private final HttpClientProvider httpClientProvider = () -> new HttpClientBuilder().build();

  NightlyDownloadManager() {}

  public static NightlyDownloadManager getInstance() {
    return instance;
  }

  /**
   * Refresh data and notify listener, unless a download is currently running.
   */
  public void refresh(NightlyLookupListener listener) {
    // While a download runs, UI refreshes are skipped and the listener is never called; the worker
    // runs its own lookup through getFreshNightlyDto.
    if (!downloadRunning.get()) {
      nightlyLookup.refresh(listener);
    }
  }

  /**
   * Detect whether the download button should be enabled, and
   * return text for the tooltip when it is not.
   */
  @NotNull
  public Pair<Boolean, String> canStartDownloadOrGetDisabledTooltip(@Nullable File currentExternalAgent) {
    // Checks run in priority order: a running download wins over missing build info, which wins
    // over an already installed build.
    if (downloadRunning.get()) {
      return BUTTON_STATE_DOWNLOAD_IN_PROGRESS;
    }
    if (getLastResponse() == null) {
      return BUTTON_STATE_CANNOT_GET_BUILD_INFO;
    }
    if (isSameVersion(getLastResponse(), currentExternalAgent)) {
      return BUTTON_STATE_ALREADY_LATEST;
    }
    return BUTTON_STATE_CAN_DOWNLOAD;
  }

  /**
   * Checks whether the given external agent is the one already downloaded for the last response.
   */
  private boolean isSameVersion(@NotNull NightlyDto lastResponse, @Nullable File currentExternalAgent) {
    // A missing or non-regular file can never match the cached agent.
    if (currentExternalAgent == null || !currentExternalAgent.isFile()) {
      return false;
    }
    // A match needs the given file to be exactly the cached jrebel/jrebel.jar for this response's
    // timestamp; File.equals compares paths, so the same jar reached through another path does not
    // match.
    File expectedPath = getTargetDir(lastResponse);
    File currentAgent = getJRebelAgent(expectedPath);
    if (currentAgent == null) {
      return false;
    }
    return currentAgent.equals(currentExternalAgent);
  }

  /**
   * Return the last response, or null if no valid response has been returned.
   */
  @Nullable
  public NightlyDto getLastResponse() {
    return nightlyLookup.getLastResponse();
  }

  /**
   * Activate download process in worker thread.
   */
  public void downloadLatest(NightlySetupListener listener) {
    // NEW is reported before the claim, so a rejected second call sends NEW then ERROR to its own
    // listener while the running download continues.
    updateState(listener, NightlyDownloadState.NEW);
    if (downloadRunning.compareAndSet(false, true)) {
      executor.submit(() -> { downloadLatestImpl(listener); });
    }
    else {
      updateState(listener, NightlyDownloadState.ERROR);
      log.warn("Download already in progress");
    }
  }

  /**
   * Decide the state of the button for switching back to the stable release.
   */
  public StableButtonState getStableUpdateButtonState(@Nullable File externalJRebelJar, @NotNull File embeddedJRebelJar) {
    // The button shows only for a snapshot external agent and is enabled only if the latest stable
    // release is newer than both the external and the embedded agent. Example: both jars before
    // the latest stable gives VISIBLE_ENABLED; an embedded jar already at the latest stable gives
    // VISIBLE_DISABLED.
    Version latestStableVersion = PluginLatestVersion.findLatestVersion();
    if (latestStableVersion == null) {
      log.warn("Cannot update - could not detect latest stable version");
      return StableButtonState.NOT_VISIBLE;
    }
    if (!AgentValidationUtil.isValidJRebelPath(externalJRebelJar)) {
      log.debug("Cannot update - {} is not a file", externalJRebelJar);
      return StableButtonState.NOT_VISIBLE;
    }
    // A failure reading either jar's version falls through to NOT_VISIBLE, as does a non-snapshot
    // external agent.
    try {
      Version externalVersion = getVersion(externalJRebelJar);
      if (externalVersion.isSnapshot()) {
        Version embeddedVersion = getVersion(embeddedJRebelJar);
        if (embeddedVersion.isBefore(latestStableVersion) && externalVersion.isBefore(latestStableVersion)) {
          log.debug("Can update - is snapshot and newer version available");
          return StableButtonState.VISIBLE_ENABLED;
        } else {
          log.debug("Can update - is snapshot and newer version available");
          return StableButtonState.VISIBLE_DISABLED;
        }
      }
    } catch (Exception e) {
      log.error("Failed to compare versions", e);
    }
    return StableButtonState.NOT_VISIBLE;
  }

  /**
   * Button text depends on whether an external agent is already selected.
   */
  @NotNull
  public String getNightlyButtonText(@NotNull JRebelClientSettings.AgentSelection agentSelection) {
    return agentSelection == JRebelClientSettings.AgentSelection.EXTERNAL ? "Update nightly build" : "Switch to latest nightly build";
  }

  /**
   * Confirmation text wrapped as HTML for Swing dialogs.
   */
  @NotNull
  public String getDownloadConfirmationTextForSwing(@NotNull NightlyDto dto) {
    // The fixed-width div lets Swing wrap the text; newlines from the plain-text version become
    // <br/> after formatting.
    String format = "<html><div style='width:400px;'>%s</div></html>";
    return String.format(format, getDownloadConfirmationTextForSwt(dto)).replace("\n", "<br/>");
  }

  /**
   * Plain-text confirmation text, also the base of the Swing version.
   */
  @NotNull
  public String getDownloadConfirmationTextForSwt(@NotNull NightlyDto dto) {
    String format = "You are about to download and switch to the latest JRebel agent nightly build (%s built on %s). Use this to get bleeding edge updates and fixes.\n\n" +
        "The nightly build might be not as stable as the latest JRebel production release. We advise to switch to production release when available.";
    return String.format(format, dto.nightlyVersion, dto.nightlyTimestamp);
  }

  private Version getVersion(@Nullable File jrebelJar) {
    return new JRebel(jrebelJar).getVersion();
  }

  /**
   * Worker-thread body of downloadLatest. A cancellation check follows each step, so a cancel
   * takes effect at the next step boundary; a CancellationException thrown during the byte copy
   * reaches the same handler.
   */
  private void downloadLatestImpl(NightlySetupListener listener) {
    try {
      updateState(listener, NightlyDownloadState.CHECKING_LATEST_VERSION);
      // Waits for a fresh lookup instead of using the cached response, so the cache directory
      // matches the version currently published.
      NightlyDto dto = getFreshNightlyDto();
      if (dto == null) {
        log.error("Couldn't download nightly as version endpoint didn't return valid response");
        stopError(listener);
        return;
      }
      throwErrorIfCancelled(listener);
      File targetDir = getTargetDir(dto);
      // A directory for the same timestamp that holds the jar is reused without downloading; one
      // without the jar is deleted so extraction starts from an empty directory.
      if (targetDir.exists()) {
        File currentAgent = getJRebelAgent(targetDir);
        if (currentAgent != null) {
          log.info("Using previously downloaded agent at {}", currentAgent);
          stopSuccess(listener, currentAgent);
          return;
        }
        log.info("Deleting existing target directory as it didn't contain agent");
        FileUtils.deleteDirectory(targetDir);
      }
      throwErrorIfCancelled(listener);
      updateState(listener, NightlyDownloadState.DOWNLOADING);
      File zippedFile = downloadAgentZip(dto, listener);
      throwErrorIfCancelled(listener);
      updateState(listener, NightlyDownloadState.EXTRACTING);
      extract(zippedFile, targetDir);
      throwErrorIfCancelled(listener);
      File currentAgent = getJRebelAgent(targetDir);
      if (currentAgent == null) {
        log.error("Something went wrong, agent not downloaded");
        stopError(listener);
      }
      else {
        log.info("Completed nightly download, agent ready at {}", currentAgent);
        stopSuccess(listener, currentAgent);
      }
    }
    catch(CancellationException e) {
      log.warn("Downloading was canceled");
      downloadRunning.set(false);
      updateState(listener, NightlyDownloadState.CANCELLED);
    }
    catch (Exception e) {
      // Any other failure, including a non-200 download status or an unsafe zip entry, ends in
      // stopError.
      log.error(e);
      stopError(listener);
    }
  }

  /**
   * Ensure we fail immediately and jump out of exception flow, if cancelled.
   */
  private void throwErrorIfCancelled(NightlySetupListener listener) throws CancellationException {
    if (listener.isCancelled()) {
      throw new CancellationException();
    }
  }

  /**
   * Listener failures are logged and swallowed so they cannot abort the download or leave
   * downloadRunning set.
   */
  private void updateState(NightlySetupListener listener, NightlyDownloadState state) {
    log.debug("New state: {}", state);
    try {
      listener.onStateChange(state);
    }
    catch(Exception e) {
      log.error("Got error while notifying of new state", e);
    }
  }

  private void stopSuccess(NightlySetupListener listener, File agent) {
    // Cleared first, so callbacks below may already start a new download or refresh; the
    // preference records completion time even when a cached agent was reused.
    downloadRunning.set(false);
    PreferencesWrapper.getInstance().getPrefs().putLong("ide.switched-to-nightly", System.currentTimeMillis());
    try {
      listener.onAgentReady(agent);
    }
    catch(Exception e) {
      log.error("Got error while notifying of agent being ready", e);
    }
    String title = "Nightly build download complete";
    String message = "JRebel nightly build agent downloaded. To start using the nightly build agent, please restart your JVM.";
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.INFO).setMessage(new HtmlMessageProducer(title, message)).immediate().send();
    updateState(listener, NightlyDownloadState.COMPLETE);
  }

  private void stopError(NightlySetupListener listener) {
    // Cleared before notifying, for the same reason as in stopSuccess.
    downloadRunning.set(false);
    String title = "Nightly build download failed";
    String message = "Downloading JRebel nightly build agent has failed. Check the logs for details.";
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.ERROR).setMessage(new HtmlMessageProducer(title, message)).immediate().send();
    updateState(listener, NightlyDownloadState.ERROR);
  }

  @Nullable
  private File getJRebelAgent(File targetDir) {
    // The zip must contain jrebel/jrebel.jar at its root; a missing file or a directory at that
    // path yields null.
    File agent = new File(new File(targetDir, "jrebel"), "jrebel.jar");
    if (agent.isFile()) {
      return agent;
    }
    return null;
  }

  /**
   * Cache directory for the given nightly build, keyed by its timestamp.
   */
  File getTargetDir(NightlyDto dto) {
    // Path is <user home>/nightly_cache/<timestamp>, so each published timestamp gets its own
    // directory and an unchanged timestamp reuses it.
    return new File(new File(JRebelConfiguration.getUserHomeDir(), "nightly_cache"), dto.nightlyTimestamp);
  }

  private File downloadAgentZip(NightlyDto dto, NightlySetupListener listener) throws IOException {
    // The temp name carries the timestamp; the file is created empty and filled by downloadToFile.
    File tempFile = File.createTempFile("jrebel-nightly-" + dto.nightlyTimestamp, ".zip");
    log.debug("Starting download, will save to {}", tempFile);
    downloadToFile(NIGHTLY_URL, tempFile, listener);
    log.debug("Received zip file, size {}", tempFile.length());
    return tempFile;
  }

  private void downloadToFile(String url, File file, NightlySetupListener listener) {
    HttpClient client = httpClientProvider.get();
    try {
      ClassicHttpResponse response = (ClassicHttpResponse) client.execute(new HttpGet(url));
      int statusCode = response.getCode();
      log.trace("Got status code {}", statusCode);
      // Only status 200 is accepted; IllegalStateException is not caught here, so it reaches
      // downloadLatestImpl and ends in stopError.
      if (statusCode != 200) {
        throw new IllegalStateException(String.format("Download failed for '%s', with status: %s", url, response.getCode() + " " + response.getReasonPhrase()));
      }
      // A CancellationException from this stream is unchecked and passes through the IOException
      // handler below.
      InputStream in = cancelableInputStream(response, listener);
      try (OutputStream out = new FileOutputStream(file)) {
        IOUtils.copyLarge(in, out);
      }
    } catch (IOException e) {
      log.warn("Couldn't query update site for new version", e);
    }
    finally {
      // The HttpClient interface is not Closeable, so the client is closed only when its
      // implementation is.
      if (client instanceof Closeable) {
        IOUtils.closeQuietly((Closeable) client);
      }
    }
  }

  private InputStream cancelableInputStream(ClassicHttpResponse response, NightlySetupListener listener)
          throws IOException {
    // Only read(byte[]) is overridden; cancellation is checked before each such call on the entity
    // stream.
    return new ProxyInputStream(response.getEntity().getContent()) {
      @Override
      public int read(byte[] b) throws IOException {
        throwErrorIfCancelled(listener);
        return super.read(b);
      }
    };
  }

  private void extract(File zippedFile, File targetDir) throws IOException {
    log.debug("Started extracting agent zip to {}", targetDir);
    // Canonical paths resolve .. segments and links, so the prefix test below compares real
    // locations.
    String destDirPath = targetDir.getCanonicalPath();
    try (ZipFile zf = new ZipFile(zippedFile)) {
      Enumeration<? extends ZipEntry> en = zf.entries();
      while (en.hasMoreElements()) {
        ZipEntry e = en.nextElement();
        File destFile = new File(targetDir, e.getName());
        String destFilePath = destFile.getCanonicalPath();

        // Rejects entries that resolve outside targetDir. Example: targetDir /h/nightly_cache/T
        // and entry ../x resolve to /h/nightly_cache/x, which lacks the prefix /h/nightly_cache/T/
        // and throws; the added separator also stops a sibling such as T2 from passing.
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
          throw new IOException("Entry is outside of the target dir: " + e.getName());
        }

        if (e.isDirectory()) {
          if (!destFile.isDirectory() && !destFile.mkdirs()) {
            throw new IOException("Failed to create directory " + destFile);
          }
        } else {
          // Parents are created on demand, since a file entry may come before or without its
          // directory entry.
          File parent = destFile.getParentFile();
          if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Failed to create directory " + parent);
          }
          try (InputStream is = zf.getInputStream(e)) {
            // Files already present in the target are overwritten.
            Files.copy(is, destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    }
    log.debug("Completed extracting");
  }

  /**
   * Blocks until a fresh lookup has completed and returns its result.
   */
  private NightlyDto getFreshNightlyDto() throws InterruptedException {
    // Either callback releases the latch, so this waits until the lookup ends either way, joining
    // one already running; the result is then read from the lookup, which stores it before
    // notifying and holds null after an error.
    CountDownLatch latch = new CountDownLatch(1);
    nightlyLookup.refresh(new NightlyLookupListener() {
      @Override
      public void gotResponse(NightlyDto dto) {
        latch.countDown();
      }

      @Override
      public void gotError() {
        latch.countDown();
      }
    });
    latch.await();
    return nightlyLookup.getLastResponse();
  }

  /**
   * Visibility and enabled flags for the switch-to-stable button; NOT_VISIBLE has both false.
   */
  public enum StableButtonState {
    NOT_VISIBLE(false, false),
    VISIBLE_DISABLED(true, false),
    VISIBLE_ENABLED(true, true);

    private final boolean visible;
    private final boolean enabled;

    StableButtonState(boolean visible, boolean enabled) {
      this.visible = visible;
      this.enabled = enabled;
    }

    public boolean isVisible() {
      return visible;
    }

    public boolean isEnabled() {
      return enabled;
    }
  }

  /**
   * Private and unchecked, so cancellation unwinds through callers without throws clauses and only
   * this class's handler catches it by type.
   */
  private static class CancellationException extends RuntimeException {
    private static final long serialVersionUID = 1L;
  }

  /**
   * Source of the HTTP client used by downloadToFile.
   */
  interface HttpClientProvider {
    HttpClient get();
  }
}
