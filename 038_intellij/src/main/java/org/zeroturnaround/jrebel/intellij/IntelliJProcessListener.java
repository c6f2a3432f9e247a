/*
 * Receives the event stream of an external file-watcher process through onMessage and routes each
 * event to the FileEventListener objects registered for the affected path. Listeners are kept in
 * two tables keyed by path: recursive roots match a path and everything below it, and flat roots
 * match the path itself and, for events other than DIRTY and RECDIRTY, its direct children.
 * Symlink remaps and unwatchable-path reports arrive as multi-line blocks that are buffered until
 * a "#" line and then applied. Unwatchable roots lose their listeners, which sets a clear-on-read
 * reset flag. Several methods read or change the tables while holding the monitor's lock, and
 * getWatchList turns the tables into the list of paths to watch.
 */
package org.zeroturnaround.jrebel.intellij;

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

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.FileSystemMonitor;
import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.support.FileNameAwareListener;
import org.zeroturnaround.common.util.EnvironmentUtil;

import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.os.FileNormalizer;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.os.Windows83FileNameNormalizer;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher.FSEventListener;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher.Operations;

public class IntelliJProcessListener implements Operations {

	private final static Logger log = LoggerFactory.getLogger("IntelliJFSNotify");

	/**
	 * Reports what a single register call changed: whether it saw a new drive prefix (Windows
	 * only), created a new path entry, and added a listener that was not already in that path's
	 * set.
	 */
	public static class RegistrationResult {
		private final boolean addedNewHddDrive;
		private final boolean addedNewWatchRoot;
		private final boolean addedNewListener;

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
	 * Extensions, including the leading dot, that decide whether a path that matched no listener
	 * is worth an info log line; they play no part in event routing.
	 */
	private static final Collection<String> interestingTypes = new HashSet<String>(Arrays.asList(".java", ".class", ".jar", ".jsp", ".xml", ".properties", ".yml", ".tld", ".jspx", ".war", ".ear", ".js", ".css", ".xhtml"));

	static {
		new RegistrationResult(true, true, true);
	}

	// fsnotifier can merge the paths and return us the root of watchpoints.
	// If registered /tmp/test1 and /tmp/test1/test2 vs return only /tmp/test1
	// So we need to storage the whole tree.
	private final SortedMap<String/*path*/, Set<FileEventListener>> recursiveWatchRoots = new TreeMap<String, Set<FileEventListener>>(Collections.reverseOrder());
	/**
	 * Non-recursive listeners keyed by exact path; checkWatchable looks these up by exact key and,
	 * for change-type events, by the event file's parent path.
	 */
	private final Map<String, Set<FileEventListener>> flatWatchRoots = new HashMap<String, Set<FileEventListener>>();

	/**
	 * Three-character drive prefixes such as "C:\" of every registered root, kept only on Windows.
	 */
	private final Set<String> usedHddDrives = new HashSet<String>();

	// Mapping is used to handle symlinks
	private final List<Mapping> mapping = new ArrayList<Mapping>();

	/**
	 * Holds the lines of the current REMAP or UNWATCHEABLE block until its "#" terminator arrives;
	 * onMessage empties it after each block.
	 */
	private final List<String> myLines = new ArrayList<String>();
	/**
	 * Besides being exposed through getMonitor, this object serves as the lock guarding the watch
	 * tables and the mapping list.
	 */
	private final FileSystemMonitor monitor;
	private final FSEventListener fsEventListener;
	private final FileNormalizer fileNameNormalizer;


	public IntelliJProcessListener(final FileSystemMonitor monitor, final FSEventListener fsEventListener) {
		// The Windows normalizer is used only on Windows and only while the
		// rebel.windows.path.normalization setting is true, which is its default; everywhere else
		// the default normalizer is used.
		this.fileNameNormalizer = (EnvironmentUtil.isWindows() && ConfigurationFactory.getInstance().getBoolean("rebel.windows.path.normalization", true)) ?
				new Windows83FileNameNormalizer() : new FileNormalizer.DefaultNormalizer();
		this.monitor = monitor;
		this.fsEventListener = fsEventListener;
	}

	/**
	 * Set by unregister whenever a listener was removed, and cleared by needsReset() when read;
	 * volatile so a reader on another thread sees the update.
	 */
	private volatile boolean needsReset = false;

	/**
	 * Empties both watch tables, the drive set and the symlink mappings; needsReset is left as it
	 * is.
	 */
	public void clearAll() {
		recursiveWatchRoots.clear();
		flatWatchRoots.clear();
		usedHddDrives.clear();
		clearMapping();
	}

	/**
	 * One listener can sit under several paths, and a path collects several listeners; a duplicate
	 * listener for the same path leaves the set unchanged and reports addedNewListener false.
	 */
	public RegistrationResult register(String path, FileEventListener listener) {
		boolean addedNewHddDrive = false;
		boolean addedNewListener = false;
		boolean addedNewWatchRoot = false;

		if (EnvironmentUtil.isWindows()) {
			// The first three characters identify the drive, so "C:\proj" gives "C:\"; a path
			// shorter than three characters is stored whole.
			addedNewHddDrive = usedHddDrives.add(path.substring(0, Math.min(path.length(), 3)));
		}

		Set<FileEventListener> listenerSet;
		// The listener's own recursive flag decides which table it goes into, so the same path can
		// have entries in both tables.
		if (listener.isRecursive()) {
			listenerSet = recursiveWatchRoots.get(path);
			if (listenerSet == null) {
				listenerSet = new HashSet<FileEventListener>();
				recursiveWatchRoots.put(path, listenerSet);
				addedNewWatchRoot = true;
			}
		} else {
			listenerSet = flatWatchRoots.get(path);
			if (listenerSet == null) {
				listenerSet = new HashSet<FileEventListener>();
				flatWatchRoots.put(path, listenerSet);
				addedNewWatchRoot = true;
			}
		}

		addedNewListener = listenerSet.add(listener);

		return new RegistrationResult(addedNewHddDrive, addedNewWatchRoot, addedNewListener);
	}

	public boolean hasPath(String path) {
		return recursiveWatchRoots.containsKey(path) || flatWatchRoots.containsKey(path);
	}

	/**
	 * Removes the listener from every path in both tables and drops recursive paths whose sets
	 * become empty; the return value tells whether anything was removed.
	 */
	public boolean unregister(FileEventListener listener) {
		synchronized (monitor) {
			boolean result = false;

			Iterator<Map.Entry<String, Set<FileEventListener>>> it = recursiveWatchRoots.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Set<FileEventListener>> entry = it.next();
				if (entry.getValue().remove(listener)) {
					result = true;
					if (entry.getValue().isEmpty()) {
						it.remove();
					}
				}
			}

			it = flatWatchRoots.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Set<FileEventListener>> entry = it.next();
				for (Iterator<FileEventListener> inner = entry.getValue().iterator(); inner.hasNext(); ) {
					FileEventListener candidate = inner.next();
					if (candidate == listener) {
						inner.remove();
						result = true;
					}
					// Flat roots can also hold wrapper listeners whose parent is the listener
					// being unregistered; these wrappers are removed along with it.
					if (candidate instanceof FileNameAwareListener) {
						FileNameAwareListener nameAware = (FileNameAwareListener) candidate;
						if (nameAware.getParent() == listener) {
							inner.remove();
							result = true;
						}
					}
					if (entry.getValue().isEmpty()) {
						it.remove();
					}
				}
			}

			// Because drives are not reference-counted, the drive set is rebuilt from the keys
			// that remain, so a drive with no roots left disappears from it.
			if (EnvironmentUtil.isWindows()) { // need to update drive roots
				usedHddDrives.clear();
				it = recursiveWatchRoots.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, Set<FileEventListener>> entry = it.next();
					String path = entry.getKey();
					usedHddDrives.add(path.substring(0, Math.min(path.length(), 3)));
				}
				it = flatWatchRoots.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, Set<FileEventListener>> entry = it.next();
					String path = entry.getKey();
					usedHddDrives.add(path.substring(0, Math.min(path.length(), 3)));
				}
			}

			if (result) {
				needsReset = true;
			}

			return result;
		}
	}

	/**
	 * Builds the watch list from recursive roots in the map's reverse order, skipping any path
	 * that starts with a root already added, and then adds flat roots marked with a leading "|".
	 */
	public List<String> getWatchList() {
		List<String> result = new ArrayList<String>();
		pathLoop: for (String path : recursiveWatchRoots.keySet()) {
			// Do not add subroots, they may be included mode in the parent
			for (String list : result) {
				if (path.startsWith(list)) {
					continue pathLoop;
				}
			}
			result.add(path);
		}

		List<String> lines = new ArrayList<String>(result);

		// Do not add subroots, they may be included mode in the parent
		pathLoop: for (String path : flatWatchRoots.keySet()) {
			for (String list : result) {
				// The boundary-aware check means a flat root "/a/bc" is not treated as lying under
				// a kept recursive root "/a/b".
				if (pathStartsWith(path, list)) {
					continue pathLoop;
				}
			}
			lines.add("|" + path);
		}

		return lines;
	}

	/**
	 * Copies the listeners while holding the lock, so callers can run callbacks afterwards without
	 * holding it.
	 */
	private Set<FileEventListener> getAllListeners() {
		Set<FileEventListener> listeners = new HashSet<FileEventListener>();
		synchronized (monitor) {
			for (Set<FileEventListener> set : recursiveWatchRoots.values()) {
				listeners.addAll(set);
			}
			for (Set<FileEventListener> set : flatWatchRoots.values()) {
				listeners.addAll(set);
			}
		}
		return listeners;
	}

	/**
	 * Signals every registered listener with a null file, which gives no particular file to
	 * refresh.
	 */
	public void allDirty() {
		Set<FileEventListener> listeners = getAllListeners();
		for (FileEventListener fel : listeners) {
			fel.onFileDirty(null);
		}
	}

	public void clearMapping() {
		mapping.clear();
	}

	/**
	 * Reading resets the flag, so two calls in a row after one unregister return true and then
	 * false.
	 */
	public boolean needsReset() { // Clear on read.
		boolean reset = needsReset;
		needsReset = false;
		return reset;
	}

	/**
	 * Block lines form (registered, resolved) pairs; with three buffered lines only i=0 runs, so
	 * an unpaired last line is ignored.
	 */
	private void processRemap() {
		Set<Mapping> pairs = new HashSet<Mapping>();

		for (int i = 0; i < myLines.size() - 1; i += 2) {
			try {
				if (log.isInfoEnabled()) {
					log.info("detected symlink? " + myLines.get(i) + " -> " + myLines.get(i + 1));
				}
				String registered = new File(myLines.get(i)).getAbsolutePath();
				String resolved = new File(myLines.get(i + 1)).getAbsolutePath();
				pairs.add(new Mapping(registered, resolved));
			} catch (Exception e) {
				// A bad pair is logged and skipped, so the other pairs in the block are still
				// stored.
				log.error(null, e);
			}
		}

		synchronized (monitor) {
			// The new block replaces all earlier mappings instead of adding to them.
			mapping.clear();
			mapping.addAll(pairs);
		}
	}

	/**
	 * Each buffered line is a path the watcher could not watch; every root at or below it is
	 * collected.
	 */
	private void processUnwatchable() {
		if (log.isTraceEnabled() && !myLines.isEmpty()) {
			log.trace("Got unwatchable event by:");
			for (String line : myLines) {
				log.trace("{}", line);
			}
		}

		for (String failedPath : myLines) {
			log.info("Failed to watch '{}'", failedPath);
			Set<FileEventListener> listeners = new HashSet<FileEventListener>(2);
			synchronized (monitor) {
				for (Map.Entry<String, Set<FileEventListener>> thisEntry : recursiveWatchRoots.entrySet()) {
					String path = thisEntry.getKey();
					if (pathStartsWith(path, failedPath)) {
						listeners.addAll(thisEntry.getValue());
					}
				}

				for (Map.Entry<String, Set<FileEventListener>> thisEntry : flatWatchRoots.entrySet()) {
					String path = thisEntry.getKey();
					if (pathStartsWith(path, failedPath)) {
						listeners.addAll(thisEntry.getValue());
					}
				}
			}
			// Notify the affected listeners and stop watching for them
			for (FileEventListener listener : listeners) {
				listener.onFailure();
				// unregister takes the monitor lock itself, so it is called after the lock above
				// has been released.
				unregister(listener);
			}
		}
		if (FSNotifyPlugin.TEST_MODE) {
			((FileWatcher) monitor).resume();
		}
	}

	/**
	 * Prefix test that respects path separators: with separator "/", ("/tmp/a/x", "/tmp/a") is
	 * true because the next character is "/", ("/tmp/ab", "/tmp/a") is false, and a prefix that
	 * already ends in "/" matches on startsWith alone.
	 */
	private boolean pathStartsWith(String path, String prefix) {
		return path.startsWith(prefix) && (
				prefix.endsWith(File.separator) || path.length() == prefix.length() || path.charAt(prefix.length()) == File.separatorChar);
	}

	private void processChange(String path, String op) {
		if (path == null) {
			return;
		}

		// That's a runaway c:/ event
		if (EnvironmentUtil.isWindows() && "RECDIRTY".equals(op) && path.length() == 3 && Character.isLetter(path.charAt(0))) {
			Set<FileEventListener> listeners = new HashSet<FileEventListener>();
			synchronized (monitor) {
				for (Set<FileEventListener> set : recursiveWatchRoots.values()) {
					listeners.addAll(set);
				}
				for (Set<FileEventListener> set : flatWatchRoots.values()) {
					listeners.addAll(set);
				}
			}
			for (FileEventListener fel : listeners) {
				fel.onFileDirty(null);
			}
			return;
		}

		File file = new File(path);
		// Dirty events are about the path itself, so only change, create, delete and stats events
		// also reach flat roots that are the file's parent.
		boolean checkParent = (!"DIRTY".equals(op) && !"RECDIRTY".equals(op));

		//  If the path is unwatchable, we don't care.
		Collection<FileEventListener> paths = checkWatchable(file, checkParent);
		if (paths == null) {
			// Unmatched paths are logged only when they have an extension from interestingTypes
			// and do not contain jrebel.log.
			if (log.isEnabled() && path.indexOf("jrebel.log") == -1 && isSomeFileTypeThatInterestsUs(path)) {
				log.info("Not watchable file {} {}", op, path);
			}
			return;
		}

		log.info("Event '{}' on: '{}'", op, path);
		// The global event callback fires only for events that matched at least one listener,
		// before they are sent out by operation type.
		fsEventListener.fsEventHappened();

		if ("STATS".equals(op) || "CHANGE".equals(op)) {
			for (FileEventListener fel : paths) {
				fel.onFileChange(file);
			}
		} else if ("CREATE".equals(op)) {
			for (FileEventListener fel : paths) {
				fel.onFileAdd(file);
			}
		} else if ("DELETE".equals(op)) {
			for (FileEventListener fel : paths) {
				fel.onFileRemove(file);
			}
		} else if ("RECDIRTY".equals(op) || "DIRTY".equals(op)) {
			for (FileEventListener fel : paths) {
				fel.onFileDirty(file);
			}
		} else {
			log.warn("Unexpected operation: {} on file {}", op, path);
		}
	}

	private boolean isSomeFileTypeThatInterestsUs(String path) {
		// The extension is taken from the last dot: "a.tar.gz" gives ".gz", which is not in the
		// set, so it is not logged.
		int dot = path.lastIndexOf('.');
		return dot != -1 && interestingTypes.contains(path.substring(dot));
	}

	// It essentially emulates java NIO behavior when watching directory (aka parent & subelements) with one watch point.
	private Collection<FileEventListener> checkWatchable(File file, boolean checkParent) {
		Collection<FileEventListener> result = null;

		// Normalize the path before matching it against the watch roots.
		String origPath = fileNameNormalizer.getNormalizedPath(file);

		StopWatch sw = log.createStopWatch("checkWatchable");
		try {
			synchronized (monitor) {
				List<String> allPaths = new ArrayList<String>(2);
				allPaths.add(origPath);

				// Consider symlink remaps.
				for (Mapping map : mapping) {
					// Each mapping adds the path seen from the other side: with registered
					// "/ws/link" and resolved "/data/real", an event on "/data/real/A.java" is
					// also checked as "/ws/link/A.java".
					if (origPath.startsWith(map.registered)) {
						allPaths.add(map.resolved + origPath.substring(map.registered.length()));
					} else if (origPath.startsWith(map.resolved)) {
						allPaths.add(map.registered + origPath.substring(map.resolved.length()));
					}
				}

				Set<FileEventListener> watchedPaths = new HashSet<FileEventListener>(2);

				for (String path : allPaths) {
					// With the reversed order the tail map holds every key that naturally sorts at or before path,
					// which includes all of its prefixes.
					for (Map.Entry<String, Set<FileEventListener>> thisEntry : recursiveWatchRoots.tailMap(path).entrySet()) {
						String key = thisEntry.getKey();
						if (path.startsWith(key)) {
							// After startsWith, this requires an exact match or a separator right
							// after the key, so root "/src/a" does not claim "/src/ab".
							if (path.equals(key) || path.charAt(key.length()) == File.separatorChar) {
								watchedPaths.addAll(thisEntry.getValue());
							}
						}
					}

					Set<FileEventListener> values = flatWatchRoots.get(path);
					if (values != null) {
						watchedPaths.addAll(values);
					}

					// A flat watch root also covers its direct children
					if (checkParent) {
						File parentFile = new File(path).getParentFile();
						if (parentFile != null) {
							// The parent is looked up through getAbsolutePath, so a flat root
							// matches here only if it was registered in that absolute form.
							Set<FileEventListener> parentValues = flatWatchRoots.get(parentFile.getAbsolutePath());
							if (parentValues != null) {
								watchedPaths.addAll(parentValues);
							}
						}
					}
				}

				if (watchedPaths.size() > 0) {
					result = new ArrayList<FileEventListener>(watchedPaths);
				}
			}
		} finally {
			sw.stop();
		}

		return result;
	}

	/**
	 * Operations MESSAGE, RESET, REMAP and UNWATCHEABLE are handled here; any other operation name
	 * is treated as a file event on the path in line.
	 */
	public void onMessage(final String operation, final String line) {
		String logLine = operation + " " + line;
		if ("MESSAGE".equals(operation)) {
			log.info(logLine);
			if (line == null) {
				return;
			}
			// The watcher reports inotify limits as text, so the line is searched for these
			// markers; a match raises a warning notification in the IDE and logs an error.
			if (line.indexOf("Inotify+Instances+Limit") != -1) {
				IDENotificationsFactory.getInstance().notify("Filesystem notify event",
						"File system monitoring failed! Please check the logs for further details.",
						IDENotifications.IDENotificationLevel.WARN,
						IDENotifications.IDENotificationType.FSNOTIFY);
				log.errorEcho(
						"The inotify instances limit reached. More details http://confluence.jetbrains.net/display/IDEADEV/Inotify+Instances+Limit");
			} else if (line.indexOf("Inotify+Watches+Limit") != -1) {
				IDENotificationsFactory.getInstance().notify("Filesystem notify event",
						"File system monitoring failed! Please check the logs for further details.",
						IDENotifications.IDENotificationLevel.WARN,
						IDENotifications.IDENotificationType.FSNOTIFY);
				log.errorEcho(
						"The inotify watch limit is too low. More details http://confluence.jetbrains.net/display/IDEADEV/Inotify+Watches+Limit");
			}
		} else if ("RESET".equals(operation)) {
			log.info("Some notify ignore: {}", line);
		} else if ("REMAP".equals(operation) || "UNWATCHEABLE".equals(operation)) {
			// Lines are collected until a "#" terminator
			if ("#".equals(line)) {
				if ("REMAP".equals(operation)) {
					processRemap();
				} else {
					processUnwatchable();
				}
				myLines.clear();
			} else {
				myLines.add(line);
			}
		} else {
			try {
				processChange(line, operation);
			} catch (Exception e) {
				// A failure while handling one event is logged and not rethrown, so later messages
				// in the stream are still processed.
				log.info("Operating with '" + operation + "' on '" + line + "' failed with : " + e.getMessage(), e);
			}
		}
	}

	public FileSystemMonitor getMonitor() {
		return monitor;
	}

	/**
	 * One symlink pair: a registered path and the target it resolves to, both made absolute in
	 * processRemap.
	 */
	private static class Mapping {

		public final String registered;
		public final String resolved;

		public Mapping(String registered, String resolved) {
			this.registered = registered;
			this.resolved = resolved;
		}
	}

}
