/*
 * Downloads an agent build archive from one fixed HTTPS address, unpacks it into a cache directory
 * under the user home named by the build timestamp, and reports progress to a listener; it also
 * decides the state of the download and stable-update buttons. One shared instance holds a lookup
 * object, whose last response drives both the button checks and the download, and an atomic flag
 * that marks a download as running from submission until success, error or cancellation clears it.
 * downloadLatest hands work to a single-thread executor, where downloadLatestImpl refreshes the
 * lookup and waits, reuses a cached agent jar if present, or else downloads to a temp file and
 * extracts it, ending through stopSuccess or stopError. Cancellation is polled between steps and
 * on stream reads, and surfaces as a private unchecked exception.
 */
package org.zeroturnaround.jrebel.client.nightly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.bundled.org.apache.commons.io.input.ProxyInputStream;
import org.zeroturnaround.bundled.org.apache.commons.lang3.tuple.Pair;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.HttpStatus;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpGet;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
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
import org.zeroturnaround.zip.ZipUtil;

/**
 * Class responsible for downloading nightly from hardcoded URL.
 */
public class NightlyDownloadManager {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NightlyDownloadManager.class);
  /**
   * Every download fetches this same address; the lookup response only supplies the timestamp used
   * for the temp file name and the cache directory.
   */
  private static final String NIGHTLY_URL = "https://update.vendor.example/jrebel/jrebel-nightly.zip";
  /**
   * Eager singleton returned by getInstance; the package-private constructor lets same-package
   * code create extra instances, each with its own executor, lookup and flag.
   */
  private static final NightlyDownloadManager instance = new NightlyDownloadManager();

  // pairs of (are_we_ready, tooltip_message), that is 'if false then show tooltip'
  public static final Pair<Boolean, String> BUTTON_STATE_DOWNLOAD_IN_PROGRESS = Pair.of(false, "Downloading nightly build ..");
  /**
   * Only BUTTON_STATE_CAN_DOWNLOAD has true and a null tooltip, so callers read the message only
   * when the boolean is false.
   */
  public static final Pair<Boolean, String> BUTTON_STATE_CANNOT_GET_BUILD_INFO = Pair.of(false, "Cannot download nightly build info from the server.");
  public static final Pair<Boolean, String> BUTTON_STATE_ALREADY_LATEST = Pair.of(false, "You are already running on latest nightly build.");
  public static final Pair<Boolean, String> BUTTON_STATE_CAN_DOWNLOAD = Pair.of(true, null);

  private final ExecutorService executor = ExecutorUtil.newSingleThreadExecutor("rebel-nightly-download-%d");
  private final NightlyLookup nightlyLookup = new NightlyLookup();
  /**
   * Set to true only by the compareAndSet in downloadLatest, and cleared by stopSuccess, stopError
   * or the cancellation handler, one of which ends every run of downloadLatestImpl.
   */
  private final AtomicBoolean downloadRunning = new AtomicBoolean(false);
  /**
   * Each get() builds a new client, which downloadToFile closes with try-with-resources.
   */
  private final HttpClientProvider httpClientProvider = () -> new HttpClientBuilder().build();

  NightlyDownloadManager() {
  }

  public static NightlyDownloadManager getInstance() {
    return instance;
  }

  /**
   * Query the update site for latest nightly update, can be used to avoid confirmation messages.
   * @param listener
   */
  public void refresh(NightlyLookupListener listener) {
    // Skips the refresh while a download runs, since downloadLatestImpl triggers its own refresh
    // through getFreshNightlyDto.
    if (!downloadRunning.get()) { // not safe, can still start
      nightlyLookup.refresh(listener);
    }
  }

  /**
   * To determine whether you should enable or disable an action for updating nightly build.
   * This method also returns the appropriate tooltip to show, those are the field values from above.
   * @param currentExternalAgent pass null if nightly is not used yet
   * @return pair of (are_we_ready, tooltip_message)
   */
  @NotNull
  public Pair<Boolean, String> canStartDownloadOrGetDisabledTooltip(@Nullable File currentExternalAgent) {
    // Check order decides which tooltip wins: with a download running and no lookup response yet,
    // the result is BUTTON_STATE_DOWNLOAD_IN_PROGRESS, not BUTTON_STATE_CANNOT_GET_BUILD_INFO.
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
   * @return true if we are surely using the same version (do not allow updating to it), false if we don't know or because this is not nightly build anyways
   */
  private boolean isSameVersion(@NotNull NightlyDto lastResponse, @Nullable File currentExternalAgent) {
    // With no agent given, or a path that is not a regular file, the answer is false and the
    // button stays enabled.
    if (currentExternalAgent != null && currentExternalAgent.isFile()) {
      File expectedPath = getTargetDir(lastResponse);
      File griffinAgent = getGriffinAgent(expectedPath);
      File legacyAgent = getLegacyAgent(expectedPath);
      // Both jars must exist in the cache directory; for example with only jrebel/jrebel.jar
      // present and jrebel/legacy/jrebel.jar absent, this returns false.
      if (griffinAgent == null || legacyAgent == null) {
        return false; // not nightly build
      } else {
        // File.equals compares pathnames as given, not canonical paths, so a match needs the same
        // path string.
        return griffinAgent.equals(currentExternalAgent) || legacyAgent.equals(currentExternalAgent);
      }
    }
    return false; // we cannot do anything anyways
  }

  /**
   * @return Last response from the download site - updated version info, or null.
   */
  @Nullable
  public NightlyDto getLastResponse() {
    return nightlyLookup.getLastResponse();
  }

  /**
   * Downloads and extracts the nightly agent build.
   *
   * @param listener used for tracking progress.
   */
  public void downloadLatest(NightlySetupListener listener) {
    // NEW is reported before the flag check, so a rejected second call sends NEW and then ERROR to
    // its listener.
    updateState(listener, NightlyDownloadState.NEW);
    // compareAndSet lets only one caller start a run; the flag stays true until downloadLatestImpl
    // finishes.
    if (downloadRunning.compareAndSet(false, true)) {
      executor.submit(() -> downloadLatestImpl(listener));
    } else {
      updateState(listener, NightlyDownloadState.ERROR);
      log.warn("Download already in progress");
    }
  }

  /** Any other verifications we require before enabling the button for updating stable version */
  public StableButtonState getStableUpdateButtonState(@Nullable File externalJRebelJar, @NotNull File embeddedGriffinJar) {
    Version latestStableVersion = PluginLatestVersion.findLatestVersion();
    if (latestStableVersion == null) {
      log.warn("Cannot update - could not detect latest stable version");
      return StableButtonState.NOT_VISIBLE;
    }
    // A missing or invalid external jar hides the button, as does a missing latest stable version.
    if (!AgentValidationUtil.isValidJRebelPath(externalJRebelJar)) {
      log.debug("Cannot update - {} is not a file", externalJRebelJar);
      return StableButtonState.NOT_VISIBLE;
    }
    try {
      Version externalVersion = getVersion(externalJRebelJar);
      // Only a snapshot external agent can make the button visible; a non-snapshot one falls
      // through to NOT_VISIBLE.
      if (externalVersion.isSnapshot()) {
        Version embeddedVersion = getVersion(embeddedGriffinJar);
        // Enabled only when the latest stable version is newer than both jars; if the embedded jar
        // is not before it, the button is shown but disabled.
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

  @NotNull
  public String getNightlyButtonText(@NotNull JRebelClientSettings.AgentSelection agentSelection) {
    // The label depends only on whether the external agent is selected.
    return agentSelection == JRebelClientSettings.AgentSelection.EXTERNAL ? "Update nightly build" : "Switch to latest nightly build";
  }

  /**
   * Format that sadly has to be shared with swt implementation.
   * @return message to show
   */
  @NotNull
  public String getDownloadConfirmationTextForSwing(@NotNull NightlyDto dto) {
    String format = "<html>"
            + "<div style='width:400px;'>%s</div>"
            + "</html>";
    // Newlines are replaced after formatting, so the blank line in the SWT text becomes two <br/>
    // tags inside a 400px-wide div.
    return String.format(format, getDownloadConfirmationTextForSwt(dto)).replace("\n", "<br/>");
  }

  /**
   * Format that sadly has to be shared with swt implementation.
   * @return message to show
   */
  @NotNull
  public String getDownloadConfirmationTextForSwt(@NotNull NightlyDto dto) {
    String format =
            "You are about to download and switch to the latest JRebel agent nightly build (%s built on %s). "
                    + "Use this to get bleeding edge updates and fixes.\n"
                    + "\n"
                    + "The nightly build might be not as stable as the latest JRebel production release. "
                    + "We advise to switch to production release when available.";
    // Fills the version first, then the timestamp, from the dto fields.
    return String.format(format, dto.nightlyVersion, dto.nightlyTimestamp);
  }

  private Version getVersion(@Nullable File jrebelJar) {
    return new JRebel(jrebelJar).getVersion();
  }

  /**
   * Runs on the executor thread; each path out must clear downloadRunning, or every later
   * downloadLatest call is rejected.
   */
  private void downloadLatestImpl(NightlySetupListener listener) {
    try {
      updateState(listener, NightlyDownloadState.CHECKING_LATEST_VERSION);
      // Blocks until the lookup answers; null means the lookup holds no response.
      NightlyDto dto = getFreshNightlyDto();

      if (dto == null) {
        log.error("Couldn't download nightly as version endpoint didn't return valid response");
        stopError(listener);
        return;
      }
      // Cancellation is polled between steps; a thrown CancellationException jumps to the handler
      // below.
      throwErrorIfCancelled(listener);

      File targetDir = getTargetDir(dto);
      // The cache is keyed by timestamp: a directory that already holds the agent jar is reused
      // without downloading, and one without it is deleted so extraction starts empty.
      if (targetDir.exists()) {
        File griffinAgent = getGriffinAgent(targetDir);
        if (griffinAgent != null) {
          log.info("Using previously downloaded agent at {}", griffinAgent);
          stopSuccess(listener, griffinAgent);
          return;
        } else {
          log.info("Deleting existing target directory as it didn't contain agent");
          FileUtils.deleteDirectory(targetDir);
        }
      }
      throwErrorIfCancelled(listener);

      updateState(listener, NightlyDownloadState.DOWNLOADING);
      File zippedFile = downloadAgentZip(dto, listener);

      throwErrorIfCancelled(listener);

      updateState(listener, NightlyDownloadState.EXTRACTING);
      extract(zippedFile, targetDir);
      throwErrorIfCancelled(listener);

      // Success is judged by the agent jar being present after extraction, not by the download
      // step itself.
      File griffinAgent = getGriffinAgent(targetDir);
      if (griffinAgent == null) {
        log.error("Something went wrong, agent not downloaded");
        stopError(listener);
      } else {
        log.info("Completed nightly download, agent ready at {}", griffinAgent);
        stopSuccess(listener, griffinAgent);
      }

    } catch (CancellationException e) {
      log.warn("Downloading was canceled");
      // Cancellation skips stopError, so no failure notification is shown; the flag is cleared
      // here directly.
      downloadRunning.set(false); // so user can retry
      updateState(listener, NightlyDownloadState.CANCELLED);
    } catch (Exception e) {
      log.error(e);
      stopError(listener);
    }
  }

  private void throwErrorIfCancelled(NightlySetupListener listener) throws CancellationException {
    if (listener.isCancelled()) {
      throw new CancellationException();
    }
  }

  /**
   * Listener exceptions are logged and swallowed so a faulty listener cannot break the flow or
   * keep the flag from being cleared.
   */
  private void updateState(NightlySetupListener listener, NightlyDownloadState newState) {
    log.debug("New state: {}", newState);
    try {
      listener.onStateChange(newState);
    } catch (Exception e) {
      log.error("Got error while notifying of new state", e);
    }
  }

  private void stopSuccess(NightlySetupListener listener, File externalJRebelJar) {
    // The flag is cleared before the listener callback, so a new download can start from inside
    // onAgentReady; the current time in milliseconds is then saved under a preference key.
    downloadRunning.set(false);
    PreferencesWrapper.getInstance().getPrefs().putLong("ide.switched-to-nightly", System.currentTimeMillis());

    try {
      listener.onAgentReady(externalJRebelJar);
    } catch (Exception e) {
      log.error("Got error while notifying of agent being ready", e);
    }

    String title = "Nightly build download complete";
    String message = "JRebel nightly build agent downloaded. To start using the nightly build agent, please restart your JVM.";
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
            .setMessage(new HtmlMessageProducer(title, message))
            .immediate().send();

    // COMPLETE is sent last, after onAgentReady and the user notification.
    updateState(listener, NightlyDownloadState.COMPLETE);
  }

  private void stopError(NightlySetupListener listener) {
    // Clears the flag first, then notifies the user, then reports ERROR.
    downloadRunning.set(false);

    String title = "Nightly build download failed";
    String message = "Downloading JRebel nightly build agent has failed. Check the logs for details.";
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.ERROR)
            .setMessage(new HtmlMessageProducer(title, message))
            .immediate().send();

    updateState(listener, NightlyDownloadState.ERROR);
  }

  @Nullable
  private File getLegacyAgent(File targetDir) {
    // Expects targetDir/jrebel/legacy/jrebel.jar; returns null unless that is a regular file.
    File agent = new File(new File(new File(targetDir, "jrebel"), "legacy"), "jrebel.jar");
    if (agent.isFile()) {
      return agent;
    } else {
      return null;
    }
  }

  @Nullable
  private File getGriffinAgent(File targetDir) {
    // Expects targetDir/jrebel/jrebel.jar; returns null unless that is a regular file.
    File agent = new File(new File(targetDir, "jrebel"), "jrebel.jar");
    if (agent.isFile()) {
      return agent;
    } else {
      return null;
    }
  }

  File getTargetDir(NightlyDto dto) {
    // For a timestamp T the result is <user home>/nightly_cache/T; the timestamp string is used
    // directly as the directory name.
    return new File(new File(JRebelConfiguration.getUserHomeDir(), "nightly_cache"), dto.nightlyTimestamp);
  }

  private File downloadAgentZip(NightlyDto dto, NightlySetupListener listener) throws IOException {
    // createTempFile inserts a unique part between the timestamp prefix and the .zip suffix.
    File tempFile = File.createTempFile("jrebel-nightly-" + dto.nightlyTimestamp, ".zip");
    log.debug("Starting download, will save to {}", tempFile);
    downloadToFile(NIGHTLY_URL, tempFile, listener);
    log.debug("Received zip file, size {}", tempFile.length());
    return tempFile;
  }

  /**
   * Streams the response body into the file; reading stops with a CancellationException
   * once the listener reports cancellation.
   */
  private void downloadToFile(String url, File file, NightlySetupListener listener) {
    // The client, and with it the connection, is closed when this block exits, after the body has
    // been copied.
    try (CloseableHttpClient client = httpClientProvider.get()) {
      HttpGet request = new HttpGet(url);
      HttpResponse response = client.execute(request);
      int statusCode = response.getStatusLine().getStatusCode();
      log.trace("Got status code {}", statusCode);
      // A non-200 status throws IllegalStateException, which the IOException catch below does not
      // handle, so it reaches downloadLatestImpl.
      if (statusCode != HttpStatus.SC_OK) {
        throw new IllegalStateException(String.format("Download failed for '%s', with status: %s", url, response.getStatusLine()));
      }
      InputStream in = cancelableInputStream(response, listener);
      try (OutputStream out = new FileOutputStream(file)) {
        // copyLarge reads through read(byte[]), so the override checks cancellation before each
        // buffer; the unchecked CancellationException passes through this method.
        IOUtils.copyLarge(in, out);
      }
    } catch (IOException e) {
      // I/O failures are logged without rethrowing, so control returns to downloadAgentZip
      // normally.
      log.warn("Couldn't query update site for new version", e);
    }
  }

  private InputStream cancelableInputStream(HttpResponse response, NightlySetupListener listener) throws IOException {
    // Only read(byte[]) is overridden; other read methods pass through to the response stream
    // without the check.
    return new ProxyInputStream(response.getEntity().getContent()) {
      @Override
      public int read(byte[] b) throws IOException {
        throwErrorIfCancelled(listener);
        return super.read(b);
      }
    };
  }

  private void extract(File zippedFile, File targetDir) {
    log.debug("Started extracting agent zip to {}", targetDir);
    // ZipUtil.unpack writes the archive entries under targetDir.
    ZipUtil.unpack(zippedFile, targetDir);
    log.debug("Completed extracting");
  }

  private NightlyDto getFreshNightlyDto() throws InterruptedException {
    // A latch of one is counted down by either callback, turning the asynchronous refresh into a
    // blocking call.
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
    // await has no timeout, so the executor thread waits until the lookup calls one of the two
    // callbacks.
    latch.await();
    // Returns the lookup's stored response rather than the callback argument.
    return nightlyLookup.getLastResponse();
  }

  /**
   * Unchecked so it passes through copyLarge and the IOException catch; private, so only this
   * class throws it.
   */
  private static class CancellationException extends RuntimeException {
    private static final long serialVersionUID = 1L;
  }

  /**
   * Maps each state to a visible and enabled pair; no state is enabled while invisible.
   */
  public enum StableButtonState {
    NOT_VISIBLE(false, false),
    VISIBLE_DISABLED(true, false),
    VISIBLE_ENABLED(true, true);

    private final boolean visible;
    private final boolean enabled;

    /** Use in combination with button.setVisible */
    public boolean isVisible() {
      return visible;
    }

    /** Use in combination with button.setEnabled */
    public boolean isEnabled() {
      return enabled;
    }

    StableButtonState(boolean visible, boolean enabled) {
      this.visible = visible;
      this.enabled = enabled;
    }
  }

  /**
   * Supplies a fresh HTTP client for each download; the field above implements it with a lambda.
   */
  interface HttpClientProvider {
    CloseableHttpClient get();
  }

}
