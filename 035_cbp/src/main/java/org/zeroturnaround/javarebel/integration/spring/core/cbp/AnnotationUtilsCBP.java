package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * When a class is reloaded, its annotations are reloaded. If reloader runs after Spring's annotation reader has cached annotated information 
 * about that class - the annotation caches in AnnotationUtils has to be cleared, otherwise the annotation reloading is not applied.
 * 
 * <p>In current implementation either clearCache() is called or the cleared caches are: 
 * <br>declaredAnnotationsCache, annotatedInterfaceCache, findAnnotationCache.
 * 
 */
public class AnnotationUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl,
      CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // Importing the class's own package lets the injected source below name AnnotationUtils
    // without qualification.
    cp.importPackage(ctClass.getPackageName());

    String clearCache = "";

    // A clearCache() method takes precedence; the individual cache fields are checked only when it
    // is absent. If none of them exists either, clearCache stays empty and onClassEvent gets an
    // empty body.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "clearCache")) {
      clearCache = "clearCache();";
    } else {
      if (JavassistUtil.hasDeclaredField(ctClass, "declaredAnnotationsCache")) {
        clearCache += "declaredAnnotationsCache.clear();";
      }

      if (JavassistUtil.hasDeclaredField(ctClass, "annotatedInterfaceCache")) {
        clearCache += "annotatedInterfaceCache.clear();";
      }

      if (JavassistUtil.hasDeclaredField(ctClass, "findAnnotationCache")) {
        clearCache += "findAnnotationCache.clear();";
      }
    }

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addMethod(CtMethod.make("public void onClassEvent(int eventType, Class klass) {"
        + clearCache + "}", ctClass));
    
    ctClass.addMethod(CtMethod.make("public int priority() {  return PRIORITY_CORE + 9900;}", ctClass));

    // The instance and listener are created only when there is something to clear.
    if (!clearCache.isEmpty()) {
      // remove "abstract" modifier so that INSTANCE can be created
      ctClass.setModifiers(ctClass.getModifiers() & ~0x400);
      ctClass.addField(CtField.make("private static final AnnotationUtils INSTANCE = new AnnotationUtils();", ctClass));
      // This runs after the original static initializer, so INSTANCE is already assigned when it
      // is registered as a reload listener.
      ctClass.getClassInitializer().insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(INSTANCE));");
    } else {
      LoggerFactory.getLogger("Spring").warn("AnnotationsUtils cleanup not supported");
    }
  }

}
