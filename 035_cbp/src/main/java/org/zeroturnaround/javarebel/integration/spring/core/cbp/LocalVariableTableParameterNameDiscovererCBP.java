package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * This CBP addresses the parameter names cache used by 
 * Spring when discovering parameter names for methods (and constructors)
 * via inspection of bytecode.
 * <p>
 * Two cache layouts are handled: one with a class reader cache and
 * members as keys of the parameter names cache, and one keyed by class.
 */
public class LocalVariableTableParameterNameDiscovererCBP extends
    CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl,
      CtClass ctClass) throws Exception {

    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // don't process anything if no "parameterNamesCache" is present
    try {
      // Returning here leaves the class untouched: no interface, no listener registration, no
      // added methods.
      ctClass.getDeclaredField("parameterNamesCache");
    } catch (NotFoundException nfe) {
      return;
    }

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    CtConstructor[] constructors = ctClass.getConstructors();
    for (CtConstructor c : constructors) {
      // Only constructors that call super are instrumented, so a constructor delegating through
      // this(...) does not register the same instance twice. $0 is the instance being constructed.
      if (c.callsSuper()) c.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak($0));");
    }

    ctClass.addMethod(CtNewMethod.make("public int priority() {  return ClassEventListener.PRIORITY_CORE+9900;}",
        ctClass));

    boolean isSpring3 = false;

    try {
      // The absence of classReaderCache selects the class-keyed cache layout.
      ctClass.getDeclaredField("classReaderCache");
    } catch (NotFoundException nfe) {
      isSpring3 = true;
    }

    if (isSpring3) {
      processSpring3(ctClass);
    } else {
      processSpring2(ctClass);
    }
  }

  /**
   * Process class that has a class reader cache and members as parameter names cache keys.
   * @throws CannotCompileException
   */
  private void processSpring2(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(
          "public void onClassEvent(int eventType, Class clazz) {"
              + "  if (classReaderCache.remove(clazz) != null) {"
              + "    List keys = Arrays.asList(parameterNamesCache.keySet().toArray());"
              + "    for (Iterator i = keys.iterator(); i.hasNext(); ) {"
              + "      Member m = (Member) i.next();"
              + "      if (clazz.equals(m.getDeclaringClass())) {"
              + "        parameterNamesCache.remove(m);" + "      }" + "    }"
              + "  }" + "}", ctClass));
  }

  /**
   * Process class whose parameter names cache is keyed by class.
   * 
   * @throws CannotCompileException
   */
  private void processSpring3(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {"
            + "  parameterNamesCache.remove(clazz);" + "}", ctClass));
  }

}
