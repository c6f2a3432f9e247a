/*
 * Turns the object mapper into a cache cleaner whose jrClearCache empties _rootDeserializers. The
 * isJackson2 flag picks the precondition: when true, JsonFactory must be in the pool; when false,
 * which is the default, _findRootDeserializer's parameter types must resolve. Once the check
 * passes, process adds the CacheCleaner interface, registers the instance at the end of each
 * constructor that calls super, and adds jrClearCache.
 */
package org.zeroturnaround.jrebel.jackson2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ObjectMapperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private final boolean isJackson2;

  public ObjectMapperCBP() {
    this(false);
  }

  public ObjectMapperCBP(boolean isJackson2) {
    this.isJackson2 = isJackson2;
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    if (isJackson2 && cp.getOrNull("com.fasterxml.jackson.core.JsonFactory") == null) {
      // no jackson2 in the class path
      return;
    }

    // getDeclaredMethod throws NotFoundException if _findRootDeserializer is missing, so that case
    // fails instead of returning quietly.
    CtMethod m = ctClass.getDeclaredMethod("_findRootDeserializer");

    if (!isJackson2 && !dependenciesInClasspath(m)) {
      return;
    }

    ctClass.addInterface(cp.get(CacheCleaner.class.getName()));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // Constructors that delegate through this(...) are skipped, so each mapper instance
      // registers once.
      if (constructor.callsSuper()) {
        constructor.insertAfter("IntegrationFactory.getInstance().addCacheCleaner($0);");
      }
    }
    ctClass.addMethod(CtNewMethod.make("public void jrClearCache() {"
      + "  _rootDeserializers.clear();"
      + "}",
      ctClass));
  }

  /**
   * Returns true only when every parameter type of m resolves in the pool; a NotFoundException
   * yields false.
   */
  private boolean dependenciesInClasspath(CtMethod m) {
    try {
      // NOTE: will blow if dependencies are not in classpath.
      //       we don't want to register a cache cleaner in case
      //       the class will never be loaded
      m.getParameterTypes();
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  @Override
  protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, "com.fasterxml.jackson.core.JsonFactory");
  }
}
