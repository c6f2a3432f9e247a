/*
 * Turns Afterburner's MyClassLoader into a loader that JRebel knows about and that can define
 * reloadable classes. process makes it a ClassResourceSource that reports no resources, and
 * registers each instance with the integration after each super-calling constructor. It then adds
 * the JrMyClassLoader methods. defineReloadableClass, which takes a string name, is always added.
 * The object-name variant defineRelodableClass gets a real body on 2.6 or newer and a stub
 * returning null otherwise, so the interface is met for both versions.
 */
package org.zeroturnaround.jrebel.jackson2.afterburner.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jackson2.Jackson2VersionUtil;
import org.zeroturnaround.jrebel.jackson2.afterburner.JrMyClassLoader;

/**
 * Defines the methods of the {@code MyClassLoader} class that can create a managed class.
 */
public class MyClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader l, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.security");
    cp.importPackage("java.util");

    implementClassResourceSource(cp, ctClass);

    // Only constructors that call super get the registration, so a constructor chaining to
    // this(...) does not register the same instance twice.
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      if (constructor.callsSuper()) {
        // The loader passes itself as both the class loader and the resource source, so the empty
        // ClassResourceSource has to be implemented first.
        constructor.insertAfter("IntegrationFactory.getInstance().registerClassLoader(this, this);");
      }
    }

    implementJrMyClassLoader(cp, ctClass);
  }

  private void implementClassResourceSource(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    // ClassResourceSource that finds no resources
    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));
    // All three lookups find nothing: null for single lookups, and an empty Resource array built
    // from an empty enumeration.
    ctClass.addMethod(
        CtNewMethod.make(
            "public Resource getLocalResource(String name) {" +
                "  return null;" +
                "}",
            ctClass
        )
    );
    ctClass.addMethod(
        CtNewMethod.make(
            "public Resource[] getLocalResources(String name) {" +
                "  return ResourceUtil#asResources(Collections.enumeration(Collections.emptyList()));" +
                "}",
            ctClass
        )
    );
    ctClass.addMethod(
        CtNewMethod.make(
            "public Resource getClassResource(String className) {" +
                "  return null;" +
                "}",
            ctClass
        )
    );
  }

  private void implementJrMyClassLoader(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrMyClassLoader.class.getName()));
    implementDefineByStringName(cp, ctClass);
    if (Jackson2VersionUtil.isJackson26OrNewer(cp)) {
      implementDefineByObject(cp, ctClass);
    } else {
      implementDefineByObjectStub(ctClass);
    }
  }

  private void implementDefineByStringName(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    // When _cfgUseParentLoader is set, tries the parent loader first. A null result or any
    // exception falls back to defining the class in this loader, which then resolves it. A null
    // from that fallback is returned as is.
    ctClass.addMethod(
        CtNewMethod.make(
            "public Class defineReloadableClass(String className, byte[] bytecode) {" +
                "  Integration integration = IntegrationFactory.getInstance();" +
                "  if (_cfgUseParentLoader) {" +
                "    try {" +
                "      Class clazz = integration.defineReloadableClass(getParent(), className, bytecode, null);" +
                "      if (clazz != null) {" +
                "        return clazz;" +
                "      }" +
                "    }" +
                "    catch (Exception e) { }" +
                "  }" +
                "  Class clazz = integration.defineReloadableClass(this, className, bytecode, null);" +
                "  if (clazz != null) {" +
                "    resolveClass(clazz);" +
                "  }" +
                "  return clazz;" +
                "}",
            ctClass
        )
    );
  }

  private void implementDefineByObject(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    cp.importPackage("com.fasterxml.jackson.module.afterburner.util");

    // Expects a ClassName object. If a class with its dotted name is already loaded here, that
    // class is returned unchanged. Otherwise the template name inside the bytecode is replaced
    // with the real slashed name before the class is defined, so the bytes and the name agree.
    ctClass.addMethod(
        CtNewMethod.make(
            "public Class defineRelodableClass(Object name, byte[] bytecode){" +
                "  ClassName className = (ClassName) name;" +
                "  String dottedName = className.getDottedName();" +
                "  Class old = this.findLoadedClass(dottedName);" +
                "  if (old != null) {" +
                "    return old;" +
                "  }" +
                "  replaceName(bytecode, className.getSlashedTemplate(), className.getSlashedName());" +
                "  return defineReloadableClass(dottedName, bytecode);" +
                "}",
            ctClass
        )
    );
  }

  private void implementDefineByObjectStub(CtClass ctClass) throws CannotCompileException {
    // Keeps the pre-2.6 class in line with JrMyClassLoader; on that path callers use
    // defineReloadableClass instead, as CreatorOptimizerCBP does.
    ctClass.addMethod(
        CtNewMethod.make(
            "public Class defineRelodableClass(Object o, byte[] bytecode){" +
                "  return null;" +
                "}",
            ctClass
        )
    );
  }

  /**
   * Keyed on the ClassName class that the 2.6+ body imports and casts to.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader l) {
    return CachingPolicy.keyOnClasses(cp,
        "com.fasterxml.jackson.module.afterburner.util.ClassName"
    );
  }
}
