/*
 * Rewrites Jersey's ResourceConfig bytecode with Javassist so that a configuration can be
 * rescanned and rebuilt while the application runs. process adds rescan and getJrApplication,
 * patches scanClasses so each ResourceFinder is reset once exhausted, makes lock a no-op, adds the
 * JrResourceConfig interface and always adds a refresh method. When
 * Jersey2Plugin.CONSTRUCTOR_RELOAD is set, refresh re-runs construction under a monitor named by
 * CONSTRUCTION_MONITOR_KEY and passes the existing state through a thread-local. The patched
 * no-arg constructor and register overloads check that monitor, so a rebuild reuses that state and
 * skips components it already holds.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import java.util.Arrays;
import java.util.List;

import org.glassfish.jersey.server.JrResourceConfig;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jersey2.Jersey2Plugin;

/**
 * Jersey2 Resource Configuration CBP
 * 
 */
public class ResourceConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {
	/**
	 * The injected source in refresh, the constructor and the register overloads all use this
	 * string, so changing it in only one place would break the hand-off during refresh.
	 */
	public static final String CONSTRUCTION_MONITOR_KEY = "JERSEY_RESOURCECONFIG_RELOAD";

	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
		// These imports let the injected source use short names such as Set, ResourceConfig and
		// MonitorUtil; without them those snippets fail to compile.
		pool.importPackage("java.util");
		pool.importPackage("org.glassfish.jersey.server");
		pool.importPackage("org.zeroturnaround.javarebel");
		pool.importPackage("org.zeroturnaround.javarebel.integration.util");

		// adding rescan() method
		CtMethod rescan = CtMethod.make("public Set rescan() {   return scanClasses(); }", ctClass);
		// rescan exposes the scan as a public method that returns the same Set that scanClasses
		// builds.
		ctClass.addMethod(rescan);

		CtMethod scanClasses = ctClass.getDeclaredMethod("scanClasses");
		scanClasses.instrument(new ExprEditor() {

			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if ("hasNext".equals(m.getMethodName()) && m.getClassName().endsWith(".ResourceFinder")) {
					// $_ holds the result of hasNext and $0 is the finder. Once hasNext returns
					// false, the finder is reset so a later scan can iterate it again. Finders
					// whose reset throws UnsupportedOperationException simply stay exhausted.
					m.replace("$_ = $proceed($$);" + "if (!$_) {" + "  try {" + "    $0.reset();" + "  } catch (UnsupportedOperationException ignored) {" + "  }" + "}");
				}
			}
		});

		ctClass.addInterface(pool.get(JrResourceConfig.class.getName()));

		// ResourceConfig#lock() is made a no-op, as the config may be constructed several times
		ctClass.getDeclaredMethod("lock").setBody("{}");

		// Both branches add refresh, so the method exists whatever the flag says.
		if (Jersey2Plugin.CONSTRUCTOR_RELOAD) {
			makeSubClassConstructorReloadable(pool, loader, ctClass);
		} else {
			// no-op refresh when constructor reloading is disabled
			ctClass.addMethod(CtMethod.make("public void refresh() {}", ctClass));
		}

		ctClass.addMethod(CtMethod.make("public Object getJrApplication() {  return getApplication();}", ctClass));
	}

	private void makeSubClassConstructorReloadable(ClassPool p, ClassLoader l, CtClass cls) throws NotFoundException, CannotCompileException {

		// Convert to reloadable subclass
		cls.addField(CtField.make("private static final ThreadLocal activeState = new ThreadLocal();", cls));// carries the state to the re-run constructor

		// MonitorUtil.exit and the clearing of activeState sit in finally, so an exception during
		// construction cannot leave the monitor active or stale state behind for later ordinary
		// constructions. The state field of the new instance is nulled after construction.
		cls.addMethod(CtMethod.make("public void refresh() {" +
			"  try {" +
			"    MonitorUtil.enter(\"" + CONSTRUCTION_MONITOR_KEY + "\");" +
			"    activeState.set(state);" +
			"            " + // Will be set in the relevant constructor
			"ResourceConfig newInstance = org.glassfish.jersey.server.Jersey2Util#createResourceConfigInstance(this);" +
					"    if (newInstance != null) {" +
					"      newInstance.state = null;" +
					"    }" +
					"  } finally {" +
					"    MonitorUtil.exit(\"" + CONSTRUCTION_MONITOR_KEY + "\");" +
					"    activeState.set(null);" +
					"  }" +
					"}", cls));

		for (CtConstructor ctor : cls.getDeclaredConstructors()) {

			// only the no-arg constructor that calls super
			if (ctor.getParameterTypes().length == 0 && ctor.callsSuper()) {
				// insertBeforeBody places this after the super call. While the monitor is active,
				// the constructor adopts the carried state and returns before the rest of its
				// body.
				ctor.insertBeforeBody("if (MonitorUtil.isActive(\"" + CONSTRUCTION_MONITOR_KEY + "\")) {" +
					"  state = (org.glassfish.jersey.server.ResourceConfig$State)activeState.get();" +
					"  return;" +
					"}");
			}
		}

		// getDeclaredMethod throws NotFoundException if any of these eight overloads is absent,
		// which aborts the whole transformation.
		List<CtMethod> registerMethods = Arrays.asList(cls.getDeclaredMethod("register", new CtClass[] { p.get("java.lang.Class") }),
			cls.getDeclaredMethod("register", new CtClass[] { p.get("java.lang.Object") }),
			cls.getDeclaredMethod("register", new CtClass[] { p.get("java.lang.Class"), p.get(int.class.toString()) }),
			cls.getDeclaredMethod("register", new CtClass[] { p.get("java.lang.Object"), p.get(int.class.toString()) }),
			cls.getDeclaredMethod("register", new CtClass[] { p.get("java.lang.Class"), p.get("java.util.Map") }),
			cls.getDeclaredMethod("register", new CtClass[] { p.get("java.lang.Object"), p.get("java.util.Map") }),
			cls.getDeclaredMethod("register", new CtClass[] { p.get("java.lang.Class"), p.get("java.lang.Class[]") }),
			cls.getDeclaredMethod("register", new CtClass[] { p.get("java.lang.Object"), p.get("java.lang.Class[]") }));

		for (CtMethod register : registerMethods) {
			// During a refresh, registering a component that the carried state already reports as
			// registered returns this without registering it again.
			register.insertBefore("if (MonitorUtil.isActive(\"" + ResourceConfigCBP.CONSTRUCTION_MONITOR_KEY + "\")) {" +
				"  if (state.isRegistered($1)) {" +
				"    return $0;" +
				"  }" +
				"}");
		}
	}
}
