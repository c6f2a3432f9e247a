package org.zeroturnaround.jrebel.intellij;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.FileSystemMonitor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.support.FileNameAwareListener;

import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher.FSEventListener;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher.MessageListener;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher.Operations;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher.OutputReader;

/**
 * The agent's file system monitor over IntelliJ's fsnotifier program: tells it the watched roots and hands the
 * lines it prints to the {@link IntelliJProcessListener}.
 */
public class FileWatcher implements FileSystemMonitor, MessageListener, Operations {

	private static final Logger log = LoggerFactory.getLogger("IntelliJFSNotify");

	private final IntelliJProcessListener processListener;
	private OutputStream processInput;
	private String command;

	public FileWatcher(FSEventListener fsEventListener) {
		processListener = new IntelliJProcessListener(this, fsEventListener);
	}

	public synchronized void start(File executable) throws IOException {
		Process process = new ProcessBuilder(executable.getAbsolutePath()).start();
		processInput = process.getOutputStream();
		new OutputReader(process.getInputStream(), this).start();
		writeRoots();
	}

	public synchronized void register(File fileOrDir, FileEventListener listener) {
		if (fileOrDir.isFile()) {
			processListener.register(fileOrDir.getParentFile().getAbsolutePath(), new FileNameAwareListener(fileOrDir.getName(), listener));
		} else {
			processListener.register(fileOrDir.getAbsolutePath(), listener);
		}
		writeRoots();
	}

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
		try {
			processInput.write(sb.append("#\n").toString().getBytes(StandardCharsets.UTF_8));
			processInput.flush();
		} catch (IOException e) {
			log.error("Failed to send the watched roots to fsnotifier", e);
		}
	}

	public void onMessage(String line) {
		if (command == null) {
			if (GIVEUP.equals(line) || RESET.equals(line)) {
				processListener.onMessage(line, null);
				processListener.allDirty();
			} else {
				command = line;
			}
			return;
		}
		processListener.onMessage(command, line);
		if (!(REMAP.equals(command) || UNWATCHEABLE.equals(command)) || "#".equals(line)) {
			command = null;
		}
	}

	/** Wakes a test waiting for the watcher. */
	public synchronized void resume() {
		notifyAll();
	}
}
