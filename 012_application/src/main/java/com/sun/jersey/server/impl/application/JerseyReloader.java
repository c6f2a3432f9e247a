/*
 * Decides, before each request, whether Jersey should be reloaded, and if so has the servlet
 * container rebuild it. The constructor sets up a recursive file monitor over the source or webapp
 * directories and registers a listener that records every class the reloader loads or reloads into
 * changedClasses. beforeRequest asks shouldReload. That method consults the file monitor first,
 * then the deferred configuration flag. It then intersects the recorded classes with the class
 * hierarchies reachable from the application and web resource configurations. destroy unregisters
 * the listener and stops the monitor.
 */
package com.sun.jersey.server.impl.application;

import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.ReloadListener;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.sun.jersey.spi.container.servlet.WebComponent;
import com.sun.jersey.spi.inject.Injectable;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.jersey.JrDeferredResourceConfig;
import org.zeroturnaround.javarebel.util.RebelXmlUtil;
import org.zeroturnaround.jrebel.jersey.JrScanningResourceConfig;

public class JerseyReloader {
	private static final Logger log = LoggerFactory.getLogger("Jersey");

	/**
	 * Synchronized because the listener adds to it from reloader callbacks while hasClassChanges
	 * reads and clears it on a request thread.
	 */
	private final Set<Class<?>> changedClasses = Collections.synchronizedSet(WeakUtil.<Class<?>>createWeakHashSet());
	private final ServletContainer container;
	private final WebComponent webComponent;
	private final FileMonitorAdapter fileMonitor;

	/**
	 * Records the class for every event type; the event kind is not inspected.
	 */
	private final ClassEventListenerAdapter cel = new ClassEventListenerAdapter(0) {
		@Override
		public void onClassEvent(int eventType, Class<?> klass) {
			changedClasses.add(klass);
		}
	};

	public JerseyReloader(ServletContainer container, WebComponent webComponent) {
		this.container = container;
		this.webComponent = webComponent;
		this.fileMonitor = buildFileMonitor();
		// Registered for both reload and load events, so a class loaded for the first time also
		// counts as changed.
		ReloaderFactory.getInstance().addClassReloadListener(cel.weak);
		ReloaderFactory.getInstance().addClassLoadListener(cel.weak);

		log.info("Initialized JerseyReloader {} on {}", this, container.getServletContext());
	}

	public void beforeRequest() {
		StopWatch sw = log.createStopWatch("JerseyReloader#onRequest");
		try {
			if (shouldReload()) {
				log.infoEcho("Reloading Jersey configuration");
				// Only configurations implementing ReloadListener are rescanned; others are
				// reloaded as they are.
				if (getWebResourceConfig() instanceof ReloadListener) {
					// rescan first: Jersey rescans a scanning configuration only after it built the new application
					((ReloadListener) getWebResourceConfig()).onReload();
				}
				container.reload();
			}
		} finally {
			sw.stop();
		}
	}

	/**
	 * Undoes the constructor's registrations and drops any recorded classes still pending.
	 */
	public void destroy() {
		ReloaderFactory.getInstance().removeClassLoadListener(cel.weak);
		ReloaderFactory.getInstance().removeClassReloadListener(cel.weak);
		fileMonitor.destroy();
		changedClasses.clear();
	}

	private FileMonitorAdapter buildFileMonitor() {
		Set<File> dirs = new HashSet<File>();
		// A null list means no rebel source configuration was found, and the webapp root is
		// watched instead.
		List<RebelSource> clSources = RebelXmlUtil.getRebelSources(MiscUtil.getContextClassLoader());

		if (clSources != null) {
			for (RebelSource source : clSources) {
				// maybe process jars too?
				dirs.add(source.getDir());
			}
		} else {
			String path = container.getServletContext().getRealPath("/");
			// getRealPath returns null when the context cannot be mapped to the file system, such
			// as an unpacked-less archive; then nothing is watched.
			if (path != null) {
				File asFile = new File(path);
				if (asFile.isDirectory()) {
					dirs.add(asFile);
				}
			}
		}

		log.info("Watch list for {}: {}", this, dirs);

		FileMonitorAdapter fm = new FileMonitorAdapter();
		for (File dir : dirs) {
			fm.addRecursiveDir(dir);
		}

		return fm;
	}

	private boolean shouldReload() {
		// When no watched file changed, the recorded classes are left in place, so they still
		// count at the next dirty check.
		if (!fileMonitor.isDirty()) {
			return false;
		}

		// Both are evaluated without short-circuiting, so the deferred flag is reset and
		// changedClasses drained on every dirty check.
		boolean hasDeferredChanges = hasDeferredChanges();
		boolean hasClassChanges = hasClassChanges();
		log.trace("shouldReload {} hasDeferredChanges={}, hasClassChanges={}", this, hasDeferredChanges, hasClassChanges);

		return hasDeferredChanges || hasClassChanges;
	}

	private boolean hasDeferredChanges() {
		ResourceConfig rc = getWebResourceConfig();
		if (rc instanceof JrDeferredResourceConfig) {
			return ((JrDeferredResourceConfig) rc).getAndResetDefaultClassesChanged();
		}
		return false;
	}

	private boolean hasClassChanges() {
		Set<Class<?>> classSet = new HashSet<Class<?>>();
		classSet.addAll(collectReloadableAppClasses());
		classSet.addAll(collectReloadableWebClasses());
		// Runs before the intersection so that classes it reloads during this call can count in
		// this same check.
		ReloaderUtil.checkAndReload(classSet);
		synchronized (changedClasses) {
			// Example: configured hierarchies {A, B} and recorded {B, C} leave {B}, so the result
			// is true; C is discarded by the clear.
			classSet.retainAll(changedClasses);
			changedClasses.clear();
		}
		return !classSet.isEmpty();
	}

	private Set<Class<?>> collectReloadableAppClasses() {
		ResourceConfig appRc = getAppResourceConfig();
		// Null when the component or its application is not the Jr subclass, and then the
		// application contributes no classes.
		if (appRc == null) return Collections.emptySet();

		return ReloaderUtil.getReloadableClassHierarchies(appRc.getClasses());
	}

	private ResourceConfig getAppResourceConfig() {
		if (webComponent instanceof JrWebComponent) {
			WebApplication app = ((JrWebComponent) webComponent).getApplication();
			if (app instanceof JrWebApplication) {
				return ((JrWebApplication) app).getResourceConfig();
			}
		}
		return null;
	}

	private Set<Class<?>> collectReloadableWebClasses() {
		ResourceConfig rc = getWebResourceConfig();
		if (rc == null) return Collections.emptySet();

		Set<Class<?>> classSet = new HashSet<Class<?>>(rc.getClasses());

		if (rc instanceof JrDeferredResourceConfig) {
			JrDeferredResourceConfig jrDrc = (JrDeferredResourceConfig) rc;
			classSet.add(jrDrc.getAppClass());
			classSet.addAll(jrDrc.getDefaultClasses());
		}

		// Both types are required because the rescan needs the scanner of
		// JrScanningResourceConfig; this picks up classes added to scanned packages since startup.
		if (rc instanceof PackagesResourceConfig && rc instanceof JrScanningResourceConfig) {
			log.info("rescanning jersey packages");
			classSet.addAll(getAnnotatedClasses((JrScanningResourceConfig) rc));
		}

		// Injectable singletons contribute the class of their wrapped value, skipped when that
		// value is null; other singletons contribute their own class.
		for (Object o : rc.getSingletons()) {
			if (o instanceof Injectable) {
				Object value = ((Injectable) o).getValue();
				if (value != null) {
					classSet.add(value.getClass());
				}
			} else {
				classSet.add(o.getClass());
			}
		}

		return ReloaderUtil.getReloadableClassHierarchies(classSet);
	}

	private ResourceConfig getWebResourceConfig() {
		if (webComponent instanceof JrWebComponent) {
			return ((JrWebComponent) webComponent).getResourceConfig();
		}
		return null;
	}

	// Rescans the configured packages through Jersey's scanner, accessed reflectively
	@SuppressWarnings("unchecked")
	private Set<Class<?>> getAnnotatedClasses(JrScanningResourceConfig rc) {
		try {
			// Any lookup or invocation failure is caught below and yields an empty set, leaving
			// the decision to the other collected classes.
			Class<?> listenerClass = Class.forName("com.sun.jersey.spi.scanning.PathProviderScannerListener");
			Object listener = listenerClass.getConstructor().newInstance();

			Object scanner = rc.getScanner();
			scanner.getClass().getMethod("scan", Class.forName("com.sun.jersey.core.spi.scanning.ScannerListener")).invoke(scanner, listener);

			Object classes = listenerClass.getMethod("getAnnotatedClasses").invoke(listener);
			return (Set<Class<?>>) classes;
		} catch (Exception e) {
			log.warn("Cannot get annotated classes from " + rc, e);
			return Collections.emptySet();
		}
	}
}
