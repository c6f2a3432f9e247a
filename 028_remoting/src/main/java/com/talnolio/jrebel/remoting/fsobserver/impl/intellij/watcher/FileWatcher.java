package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher;

import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.FileEventListener;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.FileNameAwareListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Runs the fsnotifier program (IntelliJ's native file watcher), tells it the watched roots and passes the
 * changes it prints to the registered listeners.
 */
public class FileWatcher implements FileSystemMonitor, MessageListener, Operations {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileWatcher.class);

  public static final String EXECUTABLE_PROPERTY = "idea.filewatcher.executable.path";

  public static final boolean TEST_MODE = Boolean.getBoolean("rebel.ide.fsnotify.test_mode");

  private final IntelliJProcessListener processListener = new IntelliJProcessListener(this, new FSEventListener() {
    @Override
    public void fsEventHappened() {
    }
  });

  private Process process;
  private OutputStream processInput;
  private OutputReader reader;
  private String command;

  public synchronized void init(File tmpDir) throws IOException {
    String configured = System.getProperty(EXECUTABLE_PROPERTY);
    File executable = configured != null ? new File(configured) : new File(tmpDir, EnvironmentUtil.isWindows() ? "fsnotifier.exe" : "fsnotifier");
    if (!executable.isFile()) {
      throw new IOException("File watcher executable not found: " + executable);
    }
    log.info("Starting file watcher {}", executable);
    process = new ProcessBuilder(executable.getAbsolutePath()).start();
    processInput = process.getOutputStream();
    reader = new OutputReader(process.getInputStream(), this);
    reader.start();
  }

  @Override
  public synchronized void register(File fileOrDir, FileEventListener listener) {
    if (fileOrDir.isDirectory() || !fileOrDir.exists()) {
      processListener.register(fileOrDir.getAbsolutePath(), listener);
    } else {
      processListener.register(fileOrDir.getParentFile().getAbsolutePath(), new FileNameAwareListener(fileOrDir.getName(), listener));
    }
    writeRoots();
  }

  @Override
  public synchronized void unregister(FileEventListener listener) {
    if (processListener.unregister(listener)) {
      writeRoots();
    }
  }

  private void writeRoots() {
    if (processInput == null) {
      return;
    }
    StringBuilder sb = new StringBuilder("ROOTS\n");
    for (String path : processListener.getWatchList()) {
      sb.append(path).append('\n');
    }
    sb.append("#\n");
    try {
      processInput.write(sb.toString().getBytes(StandardCharsets.UTF_8));
      processInput.flush();
    } catch (IOException e) {
      log.error("Failed to send the watched roots to the file watcher", e);
    }
  }

  @Override
  public void onMessage(String line) {
    if (command == null) {
      if (GIVEUP.equals(line)) {
        log.warn("File watcher gave up");
        processListener.allDirty();
      } else if (RESET.equals(line)) {
        processListener.onMessage(RESET, null);
        processListener.allDirty();
      } else {
        command = line;
      }
      return;
    }
    processListener.onMessage(command, line);
    if (!((REMAP.equals(command) || UNWATCHEABLE.equals(command)) && !"#".equals(line))) {
      command = null;
    }
  }

  /**
   * Wakes a test waiting for the watcher to handle an event.
   */
  public synchronized void resume() {
    notifyAll();
  }

  public synchronized void dispose() {
    if (reader != null) {
      reader.stop();
    }
    if (process != null) {
      process.destroy();
    }
  }
}
