/*
 * Rewrites Afterburner's CreatorOptimizer so that the value-instantiator classes it generates can
 * be reloaded. process adds a static jrLogger and then branches on the Jackson version. For 2.6 or
 * newer, it reroutes the loadAndResolve call inside createSubclass. For older versions, it mixes
 * in the generator support and rewrites both loadClass and loadAndResolve in createSubclass, using
 * locals set at method entry to carry state between those call sites.
 */
package org.zeroturnaround.jrebel.jackson2.afterburner.cbp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jackson2.Jackson2VersionUtil;
import org.zeroturnaround.jrebel.jackson2.afterburner.AfterBurnerCBPHelper;
import org.zeroturnaround.jrebel.jackson2.afterburner.JrMyClassLoader;

/**
 * Changes the behaviour of the {@code CreatorOptimizer} class.
 */
public class CreatorOptimizerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.jackson2.afterburner");
    cp.importPackage("java.lang.reflect");

    // Added before any instrumentation, because every injected block refers to jrLogger.
    ctClass.addField(
        CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Jackson2\");", ctClass)
    );

    if (Jackson2VersionUtil.isJackson26OrNewer(cp)) {
      // AfterBurner 2.6+ has an instantiator for every single class, so code modification is quite simple
      manageGeneratedValueInstantiators(ctClass);
    } else {
      // AfterBurner before 2.6 has a single instantiator class per generator
      AfterBurnerCBPHelper.implementJrAfterBurnerGenerator(cp, ctClass);
      // Order matters: the injected code calls hasBaseClassChanged, which this class does not
      // declare itself, so the helper above has to run first.
      makeGeneratedValueInstantiatorsReloadable(cp, ctClass);
    }
  }

  private void manageGeneratedValueInstantiators(CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.getDeclaredMethod("createSubclass").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Only loadAndResolve is replaced. For a reloadable value class, the bytes go to
        // defineRelodableClass on the call target cast to JrMyClassLoader; any other value class
        // keeps the original call.
        if ("loadAndResolve".equals(m.getMethodName())) {
          m.replace(
              "{" +
                  "  if (ReloaderFactory.getInstance().isReloadableClass(this._valueClass)) {" +
                  "    $_ = ((JrMyClassLoader) $0).defineRelodableClass($1, $2);" +
                  "    jrLogger.trace(\"Defined managed AfterBurner instantiator: {} \", $_);" +
                  "  }" +
                  "  else {" +
                  "    $_ = $proceed($$);" +
                  "  }" +
                  "}"
          );
        }
      }
    });
  }

  private void makeGeneratedValueInstantiatorsReloadable(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    CtMethod createSubclass = ctClass.getDeclaredMethod("createSubclass");
    createSubclass.addLocalVariable("jrMyClassLoader", cp.get(JrMyClassLoader.class.getName()));
    createSubclass.addLocalVariable("jrConstructor", cp.get(Constructor.class.getName()));
    createSubclass.addLocalVariable("jrFactoryMethod", cp.get(Method.class.getName()));
    // jrConstructor and jrFactoryMethod capture createSubclass's first two arguments on entry. The
    // loadClass replacement sees only its own arguments, so it needs them to regenerate the bytes.
    // jrMyClassLoader starts as null.
    createSubclass.insertBefore(
        "{" +
            "  jrMyClassLoader = null;" +
            "  jrConstructor = $1;" +
            "  jrFactoryMethod = $2;" +
            "}"
    );
    createSubclass.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // When loadClass returns the existing class and the base class has changed,
        // generateOptimized is rerun and its bytes go to redefineReloadableClass; a false result
        // is logged as an error. The loader is stored here for the loadAndResolve branch.
        if ("loadClass".equals(m.getMethodName())) {
          m.replace(
              "{" +
                  "  jrMyClassLoader = (JrMyClassLoader) $0;" +
                  "  $_ = $proceed($$);" +
                  "  if (hasBaseClassChanged()) {" +
                  "    boolean managed =" +
                  "IntegrationFactory.getInstance().redefineReloadableClass(" +
                  "$_, " +
                  "generateOptimized($1, jrConstructor, jrFactoryMethod));" +
                  "    if (!managed) {" +
                  "      jrLogger.error(\"Redefining a non-managed AfterBurner instantiator: {} \", $_);" +
                  "    }" +
                  "    jrLogger.trace(\"Redefined reloadable AfterBurner instantiator: {} \", $_);" +
                  "  }" +
                  "}"
          );
        } else if ("loadAndResolve".equals(m.getMethodName())) {
          // Depends on the loadClass replacement having stored the loader earlier in the same
          // createSubclass call, since jrMyClassLoader is null until then.
          m.replace(
              "{" +
                  "  if (ReloaderFactory.getInstance().isReloadableClass(this._valueClass)) {" +
                  "    $_ = jrMyClassLoader.defineReloadableClass($1, $2);" +
                  "    jrLogger.trace(\"Defined reloadable AfterBurner instantiator: {} \", $_);" +
                  "  }" +
                  "  else {" +
                  "    $_ = $proceed($$);" +
                  "  }" +
                  "}"
          );
        }
      }
    });
  }

  /**
   * Cached rewrites are keyed on the Afterburner ClassName class, the type that the 2.6+
   * defineRelodableClass body casts its name argument to.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader l) {
    return CachingPolicy.keyOnClasses(cp,
        "com.fasterxml.jackson.module.afterburner.util.ClassName"
    );
  }
}
