/*
 * Routes file-system events, received as a command and a line, to the FileEventListener instances
 * registered against watched paths. register fills two tables: recursive roots, which cover
 * everything below a path, and flat roots, which cover a path and its direct children. onMessage
 * sends each event through processChange, which looks up listeners with checkWatchable and calls
 * the matching add, remove, change or dirty callback. REMAP and UNWATCHEABLE blocks are buffered
 * line by line until a "#" line arrives, then become symlink path translations or failure
 * callbacks followed by unregistration. Lookups, removals and remapping synchronize on the monitor
 * object, and unregister raises a flag that needsReset reports once.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.FileEventListener;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.FileNameAwareListener;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.os.FileNormalizer;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.os.Windows83FileNameNormalizer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.logger.StopWatch;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class IntelliJProcessListener implements Operations {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(IntelliJProcessListener.class);

	private static final Boolean LOG_FS_TRACE = Boolean.getBoolean("rebel.ide.fsnotify.log_trace_events");

	// 'interesting' types of files
	private static final Collection<String> interestingTypes = new HashSet<String>(Arrays.asList(".java", ".class", ".jar", ".jsp", ".xml", ".properties",
		".yml", ".tld", ".jspx", ".war", ".ear", ".js", ".css", ".xhtml"));

	/**
	 * Keys are raw path strings. With the reversed comparator, tailMap(p) yields every key that
	 * sorts naturally at or before p, and that includes every string prefix of p.
	 */
	private final SortedMap<String, Set<FileEventListener>> recursiveWatchRoots = new TreeMap<String, Set<FileEventListener>>(Collections.reverseOrder()); // thanks to the reversed order, iterating this map will process paths from most specific to least specific
	/**
	 * A flat root matches an event on its exact path, or on a direct child when checkWatchable is
	 * asked to check the parent.
	 */
	private final Map<String, Set<FileEventListener>> flatWatchRoots = new HashMap<String, Set<FileEventListener>>();

	/**
	 * Holds the first three characters of each root, such as "C:\" for "C:\work\app"; it is filled
	 * only on Windows.
	 */
	private final Set<String> usedHddDrives = new HashSet<String>(); // needed for monitoring the same hdd by avoiding duplicates

	/**
	 * Each entry pairs a registered path with its resolved target; processRemap replaces the whole
	 * list.
	 */
	private final List<Mapping> mapping = new ArrayList<Mapping>(); // changes in symlinks

	/**
	 * Buffers the lines of the REMAP or UNWATCHEABLE block in progress; onMessage clears it after
	 * the closing "#" line.
	 */
	private final List<String> myLines = new ArrayList<String>();
	/**
	 * Serves as the lock for the root tables and the mapping list, and in test mode is cast to
	 * FileWatcher so it can be resumed.
	 */
	private final FileSystemMonitor monitor;
	/**
	 * Notified once per event that matched at least one listener, before the listener callbacks
	 * run.
	 */
	private final FSEventListener fsEventListener;

	/**
	 * Chosen once at construction: the Windows normalizer on Windows unless
	 * rebel.windows.path.normalization is false, otherwise the default one.
	 */
	private final FileNormalizer fileNameNormalizer = EnvironmentUtil.isWindows() && RebelConf.getBooleanOrDefault("rebel.windows.path.normalization", true)
		? new Windows83FileNameNormalizer() : new FileNormalizer.DefaultNormalizer();
	/**
	 * Set by unregister and consumed by needsReset(); volatile so that a change made on one thread
	 * is seen by another.
	 */
	private volatile boolean needsReset = false;

	public IntelliJProcessListener(FileSystemMonitor monitor, FSEventListener fsEventListener) {
		this.monitor = monitor;
		this.fsEventListener = fsEventListener;
	}

	/**
	 * Leaves needsReset and any half-read block in myLines untouched.
	 */
	public void clearAll() {
		recursiveWatchRoots.clear();
		flatWatchRoots.clear();
		usedHddDrives.clear();
		clearMapping();
	}

	/**
	 * Immutable outcome of register: whether the call added a new drive prefix, a new root path in
	 * its table, or a listener that root did not yet have.
	 */
	public static class RegistrationResult {

		public final boolean addedNewHddDrive;
		public final boolean addedNewWatchRoot;
		public final boolean addedNewListener;

		public RegistrationResult(boolean addedNewHddDrive, boolean addedNewWatchRoot, boolean addedNewListener) {
			this.addedNewHddDrive = addedNewHddDrive;
			this.addedNewWatchRoot = addedNewWatchRoot;
			this.addedNewListener = addedNewListener;
		}

		public boolean addedNewListener() {
			return addedNewListener;
		}

		public boolean addedNewHddDrive() {
			return addedNewHddDrive;
		}

		public boolean addedNewWatchRoot() {
			return addedNewWatchRoot;
		}
	}

	/**
	 * Registering the same listener on the same path a second time returns all false. The drive
	 * flag can only be true on Windows.
	 */
	public RegistrationResult register(String path, FileEventListener listener) {
		log.debug("registering path {} and listener {}", path, listener);
		boolean addedNewHddDrive = false;
		int count = 0;
		boolean addedNewWatchRoot = false;

		if (EnvironmentUtil.isWindows()) {
			// The drive key is the first three characters, so "D:\src" gives "D:\", and a shorter
			// path is used whole.
			addedNewHddDrive = usedHddDrives.add(path.substring(0, Math.min(path.length(), 3)));
		}

		Set<FileEventListener> listeners;
		// The listener's isRecursive value picks the table, so one path can appear in both tables.
		if (listener.isRecursive()) {
			listeners = recursiveWatchRoots.get(path);
			if (listeners == null) {
				listeners = new HashSet<FileEventListener>();
				recursiveWatchRoots.put(path, listeners);
				addedNewWatchRoot = true;
			}
		}
		else {
			listeners = flatWatchRoots.get(path);
			if (listeners == null) {
				listeners = new HashSet<FileEventListener>();
				flatWatchRoots.put(path, listeners);
				addedNewWatchRoot = true;
			}
		}
		boolean addedNewListener = listeners.add(listener);

		return new RegistrationResult(addedNewHddDrive, addedNewWatchRoot, addedNewListener);
	}

	public boolean hasPath(String path) {
		return recursiveWatchRoots.containsKey(path) || flatWatchRoots.containsKey(path);
	}

	/**
	 * @return whether at least one listener was removed
	 */
	public boolean unregister(FileEventListener listener) {
		// Removes the listener from every root and drops each root left with no listeners, then
		// rebuilds the drive set.
		synchronized (monitor) {
			boolean removedAtLeastOne = false;

			Iterator<Map.Entry<String, Set<FileEventListener>>> it;
			it = recursiveWatchRoots.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Set<FileEventListener>> entry = it.next();
				// In this table a removal counts toward the return value only when the listener
				// was the root's last one.
				if (entry.getValue().remove(listener) && entry.getValue().isEmpty()) {
					String path = entry.getKey();
					// Scans keys from most to least specific and stops at the first key that
					// equals path or is a separator-level prefix of it; the flag is set only when
					// path itself is reached first.
					for (String s : recursiveWatchRoots.keySet()) {
						if (path.equals(s)) {
							removedAtLeastOne = true;
							break;
						}
						else if (pathStartsWith(path, s)) {
							break;
						}
					}
					it.remove();
				}
			}

			it = flatWatchRoots.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Set<FileEventListener>> entry = it.next();

				// Removes, by identity, the listener itself and any FileNameAwareListener whose
				// parent is that listener.
				Iterator<FileEventListener> listenerIt = entry.getValue().iterator();
				while (listenerIt.hasNext()) {
					FileEventListener l = listenerIt.next();
					if (l == listener) {
						listenerIt.remove();
						removedAtLeastOne = true;
					}
					if (l instanceof FileNameAwareListener) {
						if (((FileNameAwareListener) l).getParent() == listener) {
							listenerIt.remove();
							removedAtLeastOne = true;
						}
					}
					if (entry.getValue().isEmpty()) {
						it.remove();
					}
				}
			}

			// Rebuilding from the remaining roots removes drives that are no longer watched.
			if (EnvironmentUtil.isWindows()) {
				usedHddDrives.clear();
				for (Map.Entry<String, Set<FileEventListener>> entry : recursiveWatchRoots.entrySet()) {
					String path = entry.getKey();
					usedHddDrives.add(path.substring(0, Math.min(path.length(), 3)));
				}
				for (Map.Entry<String, Set<FileEventListener>> entry : flatWatchRoots.entrySet()) {
					String path = entry.getKey();
					usedHddDrives.add(path.substring(0, Math.min(path.length(), 3)));
				}
			}
			if (removedAtLeastOne) {
				needsReset = true;
			}
			return removedAtLeastOne;
		}
	}

	/**
	 * @return currently watched paths without those already covered by a recursive root, flat paths are prefixed with a pipe
	 */
	public List<String> getWatchList() {
		// Recursive keys arrive in reverse order, and a key is skipped when it starts, as a plain
		// string, with a key already kept. Flat paths are then skipped when they lie at or below a
		// kept root at a separator boundary: flat "/a/b" under recursive "/a" is omitted, but
		// "/ab" is kept.
		List<String> result = new ArrayList<String>();
		List<String> subStringsDropped = new ArrayList<String>();
		for (String path : recursiveWatchRoots.keySet()) {
			boolean ignore = false;
			for (String prepared : subStringsDropped) {
				if (path.startsWith(prepared)) {
					ignore = true;
					break;
				}
			}
			if (!ignore) {
				subStringsDropped.add(path);
			}
		}
		result.addAll(subStringsDropped);
		for (String path : flatWatchRoots.keySet()) {
			boolean ignore = false;
			for (String prepared : subStringsDropped) {
				if (pathStartsWith(path, prepared)) {
					ignore = true;
					break;
				}
			}
			if (!ignore) {
				result.add("|" + path);
			}
		}
		return result;
	}

	/**
	 * Copies the listeners under the lock so that callbacks can later run without holding it.
	 */
	private Set<FileEventListener> getAllListeners() {
		Set<FileEventListener> allWatchRoots = new HashSet<FileEventListener>();
		synchronized (monitor) {
			for (Set<FileEventListener> s : recursiveWatchRoots.values()) {
				allWatchRoots.addAll(s);
			}
			for (Set<FileEventListener> s : flatWatchRoots.values()) {
				allWatchRoots.addAll(s);
			}
		}
		return allWatchRoots;
	}

	/**
	 * Passes null as the file to every listener.
	 */
	void allDirty() {
		for (FileEventListener listener : getAllListeners()) {
			listener.onFileDirty(null);
		}
	}

	/**
	 * Returns the internal set itself, not a copy.
	 */
	public Set<String> getUsedHddDrives() {
		return usedHddDrives;
	}

	public void clearMapping() {
		log.trace("clearMapping");
		mapping.clear();
	}

	/**
	 * Read-and-clear: only the first call after unregister raises the flag sees true.
	 */
	public boolean needsReset() {
		boolean result = needsReset;
		needsReset = false;
		return result;
	}

	/**
	 * Lines are taken in pairs of registered path and resolved path. An odd last line is ignored:
	 * five lines give the pairs (0,1) and (2,3).
	 */
	private void processRemap() {
		Set<Mapping> newMapping = new HashSet<Mapping>();
		for (int i = 0; i < myLines.size() - 1; i += 2) {
			try {
				if (log.isInfoEnabled()) {
					log.info("detected symlink? " + myLines.get(i) + " -> " + myLines.get(i + 1));
				}
				File file1 = new File(myLines.get(i));
				String path1 = file1.getAbsolutePath();
				File file2 = new File(myLines.get(i + 1));
				String path2 = file2.getAbsolutePath();
				// Mapping does not override equals, so this set does not merge identical pairs.
				newMapping.add(new Mapping(path1, path2));
			}
			catch (Exception e) {
				log.error(null, e);
			}
		}
		// A line that cannot be parsed only logs an error. The mapping list is swapped as a whole
		// under the lock.
		synchronized (monitor) {
			mapping.clear();
			mapping.addAll(newMapping);
			if (log.isTraceEnabled()) {
				log.trace("processRemap, new mapping:");
				for (Mapping map : mapping) {
					log.trace("{} -> {}", map.registered, map.resolved);
				}
			}
		}
	}

	/**
	 * For each reported path, collects the listeners of all roots at or below it, calls onFailure
	 * on them, and unregisters them.
	 */
	private void processUnwatchable() {
		if (log.isTraceEnabled() && !myLines.isEmpty()) {
			log.trace("Got unwatchable event by:");
			for (String mine : myLines) {
				log.trace("{}", mine);
			}
		}
		for (String line : myLines) {
			log.info("Failed to watch '{}'", line);
			Set<FileEventListener> listeners = new HashSet<FileEventListener>(2);
			synchronized (monitor) {
				for (Map.Entry<String, Set<FileEventListener>> entry : recursiveWatchRoots.entrySet()) {
					// Line "/mnt/x" matches roots "/mnt/x" and "/mnt/x/src", but not "/mnt/xy".
					if (pathStartsWith(entry.getKey(), line)) {
						listeners.addAll(entry.getValue());
					}
				}
				for (Map.Entry<String, Set<FileEventListener>> entry : flatWatchRoots.entrySet()) {
					if (pathStartsWith(entry.getKey(), line)) {
						listeners.addAll(entry.getValue());
					}
				}
			}
			// These calls run outside the lock; unregister takes the lock again and can raise
			// needsReset.
			for (FileEventListener listener : listeners) {
				listener.onFailure();
				unregister(listener);
			}
		}
		if (FileWatcher.TEST_MODE) {
			((FileWatcher) monitor).resume();
		}
	}

	/**
	 * A prefix matches only at a path-component boundary: "/a/b/x" starts with "/a/b", but "/a/bc"
	 * does not.
	 */
	private boolean pathStartsWith(String path, String prefix) {
		return path.startsWith(prefix) && (prefix.endsWith(File.separator) || path.length() == prefix.length() || path.charAt(prefix.length()) == File.separatorChar);
	}

	/**
	 * Finds the listeners for the path and calls the callback named by the operation, notifying
	 * fsEventListener first.
	 */
	private void processChange(String path, String operation) {
		if (path == null) {
			return;
		}
		// A RECDIRTY on a bare drive root such as "C:\" marks every listener dirty with a null
		// file instead of looking up roots.
		if (EnvironmentUtil.isWindows() && RECDIRTY.equals(operation) && path.length() == 3 && Character.isLetter(path.charAt(0))) {
			Set<FileEventListener> listeners = new HashSet<FileEventListener>();
			synchronized (monitor) {
				for (Set<FileEventListener> s : recursiveWatchRoots.values()) {
					listeners.addAll(s);
				}
				for (Set<FileEventListener> s : flatWatchRoots.values()) {
					listeners.addAll(s);
				}
			}
			for (FileEventListener listener : listeners) {
				listener.onFileDirty(null);
			}
			return;
		}

		File file = new File(path);

		// If normalization throws, the event goes on with the path as received.
		try {
			file = new File(fileNameNormalizer.getNormalizedPath(file));
		}
		catch (Throwable e) {
			log.warn("Failed to normalize path '{}', using original path. Error: {}", path, e.getMessage());
		}

		// Only non-dirty operations also reach flat roots that watch the path's parent directory.
		boolean checkParent = !DIRTY.equals(operation) && !RECDIRTY.equals(operation);
		Collection<FileEventListener> listeners = checkWatchable(file, checkParent);
		// Events that match no listener return silently, with no log line and no fsEventHappened
		// call.
		if (listeners.size() == 0) {
			return;
		}
		log.info("Event '{}' on: '{}'", operation, path);
		fsEventListener.fsEventHappened();

		// Uses the parent directory only for an existing regular file; a deleted file or a
		// directory stays as it is.
		File dirIfFileDirty = file.isFile() && file.getParentFile() != null ? file.getParentFile() : file;

		// CHANGE first marks the directory dirty and then also reports the file change below;
		// STATS reports only the change.
		if (CHANGE.equals(operation)) {
			for (FileEventListener listener : listeners) {
				listener.onFileDirty(dirIfFileDirty);
			}
		}

		if (STATS.equals(operation) || CHANGE.equals(operation)) {
			for (FileEventListener listener : listeners) {
				listener.onFileChange(file);
			}
		}
		else if (CREATE.equals(operation)) {
			for (FileEventListener listener : listeners) {
				listener.onFileAdd(file);
			}
		}
		else if (DELETE.equals(operation)) {
			for (FileEventListener listener : listeners) {
				listener.onFileRemove(file);
			}
		}
		else if (RECDIRTY.equals(operation) || DIRTY.equals(operation)) {
			for (FileEventListener listener : listeners) {
				listener.onFileDirty(file);
			}
		}
		else {
			// GIVEUP and unknown commands that still match listeners end up here.
			log.warn("Unexpected operation: {} on file {}", operation, path);
		}
	}

	/**
	 * Compares the text after the last dot, case-sensitively, with the set above. "a.JAVA" and
	 * "x.tar.gz" do not match.
	 */
	private boolean isSomeFileTypeThatInterestsUs(String path) {
		int lastDot = path.lastIndexOf('.');
		return lastDot != -1 && interestingTypes.contains(path.substring(lastDot));
	}

	/**
	 * Checks the normalized path and each of its symlink translations against recursive roots
	 * above it, the exact recursive and flat roots and, if asked, flat roots on its parent; the
	 * union is returned.
	 */
	private Collection<FileEventListener> checkWatchable(File file, boolean checkParent) {
		Collection<FileEventListener> result = new HashSet<FileEventListener>(2);
		String filePath = fileNameNormalizer.getNormalizedPath(file);
		StopWatch watch = log.createStopWatch("checkWatchable");
		try {
			synchronized (monitor) {
				List<String> prefixes = new ArrayList<String>(2);
				prefixes.add(filePath);
				// With the mapping "/home/u/link" -> "/data/real", the event "/data/real/A.java"
				// also gets checked as "/home/u/link/A.java", and the same works the other way
				// round.
				for (Mapping map : mapping) {
					if (filePath.startsWith(map.registered)) {
						prefixes.add(map.resolved + filePath.substring(map.registered.length()));
					}
					else if (filePath.startsWith(map.resolved)) {
						prefixes.add(map.registered + filePath.substring(map.resolved.length()));
					}
				}

				for (String path : prefixes) {
					// The tailMap limits the scan to keys that sort at or before path;
					// pathStartsWith then keeps only true ancestors.
					for (Map.Entry<String, Set<FileEventListener>> watchRoot : recursiveWatchRoots.tailMap(path).entrySet()) {
						if (pathStartsWith(path, watchRoot.getKey())) {
							result.addAll(watchRoot.getValue());
						}
					}
					Set<FileEventListener> listeners;

					listeners = recursiveWatchRoots.get(path);
					if (listeners != null) {
						result.addAll(listeners);
					}

					listeners = flatWatchRoots.get(path);
					if (listeners != null) {
						result.addAll(listeners);
					}

					if (checkParent) {
						File parent = new File(path).getParentFile();
						if (parent != null) {
							listeners = flatWatchRoots.get(parent.getAbsolutePath());
							if (listeners != null) {
								result.addAll(listeners);
							}
						}
					}
				}
			}
		}
		finally {
			watch.stop();
		}
		return result;
	}

	/**
	 * command is the operation and line is its argument. MESSAGE and RESET are only logged, REMAP
	 * and UNWATCHEABLE are buffered, and any other command is treated as an event on the path in
	 * line.
	 */
	public void onMessage(String command, String line) {
		String statusLine = command + ' ' + line;
		if (MESSAGE.equals(command)) {
			log.info(statusLine);
			if (line != null) {
				if (line.indexOf("Inotify+Instances+Limit") != -1) {
					log.warn("The inotify instances limit reached. More details http://confluence.jetbrains.net/display/IDEADEV/Inotify+Instances+Limit");
				}
				else if (line.indexOf("Inotify+Watches+Limit") != -1) {
					log.warn("The inotify watch limit is too low. More details http://confluence.jetbrains.net/display/IDEADEV/Inotify+Watches+Limit");
				}
			}
		}
		else if (RESET.equals(command)) {
			log.info("Some notify ignore: {}", line);
		}
		else if (REMAP.equals(command) || UNWATCHEABLE.equals(command)) {
			// A "#" line closes the current block: it is processed, then the buffer is emptied for
			// the next block.
			if ("#".equals(line)) {
				if (REMAP.equals(command)) {
					processRemap();
				}
				else {
					processUnwatchable();
				}
				myLines.clear();
			}
			else {
				myLines.add(line);
			}
		}
		else {
			// A failure is logged and swallowed so that one bad event does not propagate to the
			// caller.
			try {
				processChange(line, command);
			}
			catch (Exception e) {
				log.info("Operating with '" + command + "' on '" + line + "' failed with : " + e.getMessage(), e);
			}
		}
	}

	public FileSystemMonitor getMonitor() {
		return monitor;
	}

	/**
	 * A symlink translation between the path as registered and its resolved form.
	 */
	private static class Mapping {

		public final String registered;
		public final String resolved;

		Mapping(String registered, String resolved) {
			this.registered = registered;
			this.resolved = resolved;
		}
	}

}
