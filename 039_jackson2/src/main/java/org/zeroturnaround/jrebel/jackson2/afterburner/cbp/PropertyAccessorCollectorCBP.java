/*
 * Rewrites Afterburner's PropertyAccessorCollector so that the property accessor classes it
 * generates can be reloaded. On 2.6 or newer, only the loadAndResolve call in
 * generateAccessorClass is rerouted through the loader's defineRelodableClass. On older versions,
 * the class also gets a copy of generateAccessorClass that returns the generated bytes instead of
 * loading them, plus jrAccessorBytes to call it. findAccessor is then rewritten to define new
 * accessors from those bytes, and to redefine an already loaded accessor when the bean class has
 * changed.
 */
package org.zeroturnaround.jrebel.jackson2.afterburner.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.Descriptor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jackson2.Jackson2VersionUtil;
import org.zeroturnaround.jrebel.jackson2.afterburner.AfterBurnerCBPHelper;

/**
 * Changes the behaviour of the {@code PropertyAccessorCollector} class.
 */
public class PropertyAccessorCollectorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader l, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("com.fasterxml.jackson.module.afterburner.util");
    cp.importPackage("org.zeroturnaround.jrebel.jackson2.afterburner");

    // Added first, because every snippet compiled later refers to jrLogger.
    ctClass.addField(
        CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Jackson2\");", ctClass)
    );

    if (Jackson2VersionUtil.isJackson26OrNewer(cp)) {
      // AfterBurner 2.6+ has a separate accessor for every single class, so code modification is quite simple
      manageGeneratedAccessor(ctClass);
    } else {
      // AfterBurner before 2.6 has a single accessor class for all utilized classes,
      // so it requires additional code to grab the bytes of the accessor
      AfterBurnerCBPHelper.implementJrAfterBurnerGenerator(cp, ctClass);
      // Must come before makeGeneratedAccessorsReloadable, whose injected code calls the
      // jrAccessorBytes method added here.
      acquireBytesOfGeneratedAccessor(cp, ctClass);
      makeGeneratedAccessorsReloadable(cp, ctClass);
    }
  }

  private void manageGeneratedAccessor(CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.getDeclaredMethod("generateAccessorClass").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Reloadable bean classes get their accessor through defineRelodableClass on the call
        // target cast to JrMyClassLoader; other beans keep the original call.
        if ("loadAndResolve".equals(m.getMethodName())) {
          m.replace(
              "{" +
                  "  if (ReloaderFactory.getInstance().isReloadableClass(this.beanClass)) {" +
                  "    $_ = ((JrMyClassLoader) $0).defineRelodableClass($1, $2);" +
                  "    jrLogger.trace(\"Defined managed AfterBurner accessor: {} \", $_);" +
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

  private void acquireBytesOfGeneratedAccessor(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The copy keeps the original parameters, but its descriptor is changed to return byte[], so
    // the same generation steps can be reused just to obtain bytes.
    CtMethod jrGenerateAccessorBytes =
        CtNewMethod.copy(ctClass.getDeclaredMethod("generateAccessorClass"), "jrGenerateAccessorBytes", ctClass, null);
    jrGenerateAccessorBytes.getMethodInfo().setDescriptor(
        Descriptor.ofMethod(cp.get(byte[].class.getName()), jrGenerateAccessorBytes.getParameterTypes())
    );
    jrGenerateAccessorBytes.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("loadAndResolve".equals(m.getMethodName())) {
          // Stops the copied method at the load step and returns the bytecode argument, so
          // jrGenerateAccessorBytes yields the bytes without defining any class.
          m.replace(
              "{" +
                  "  $_ = null;" +
                  "  return $2;" +
                  "}"
          );
        }
      }
    });
    ctClass.addMethod(jrGenerateAccessorBytes);
    // Rebuilds the name that generation uses, the bean class name plus $Access4JacksonSerializer:
    // com.example.Foo gives com.example.Foo$Access4JacksonSerializer. It passes that name together
    // with internalClassName applied to it.
    ctClass.addMethod(
        CtNewMethod.make(
            "private byte[] jrAccessorBytes(MyClassLoader classloader) {" +
                "  String srcName = beanClass.getName() + \"$Access4JacksonSerializer\";" +
                "  String generatedClass = internalClassName(srcName);" +
                "  return jrGenerateAccessorBytes(classloader, srcName, generatedClass);" +
                "}",
            ctClass
        )
    );
  }

  private void makeGeneratedAccessorsReloadable(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    CtMethod findAccessor = ctClass.getDeclaredMethod("findAccessor");
    findAccessor.addLocalVariable("myClassLoader", cp.get("com.fasterxml.jackson.module.afterburner.util.MyClassLoader"));
    // The loader is null until the replaced loadClass call stores it, so both rewritten call sites
    // depend on loadClass running earlier in findAccessor.
    findAccessor.insertBefore("myClassLoader = null;");
    findAccessor.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("loadClass".equals(m.getMethodName())) {
          // When loadClass returns an accessor and the base class has changed, fresh bytes are
          // generated and passed to redefineReloadableClass; a false result is only traced.
          m.replace(
              "{" +
                  "  myClassLoader = $0;" +
                  "  $_ = $proceed($$);" +
                  "  if (hasBaseClassChanged()) {" +
                  "    boolean managed = IntegrationFactory.getInstance().redefineReloadableClass($_, jrAccessorBytes(myClassLoader));" +
                  "    if (!managed) {" +
                  "      jrLogger.trace(\"Redefining a non-managed AfterBurner accessor: {} \", $_);" +
                  "    }" +
                  "    jrLogger.trace(\"Redefined reloadable AfterBurner accessor: {} \", $_);" +
                  "  }" +
                  "}"
          );
        } else if ("generateAccessorClass".equals(m.getMethodName())) {
          // Here the replaced call is generateAccessorClass itself. For reloadable beans, the
          // accessor is instead defined under the call's second argument as its name, with bytes
          // from jrAccessorBytes.
          m.replace(
              "{" +
                  "   if (ReloaderFactory.getInstance().isReloadableClass(this.beanClass)) {" +
                  "    $_ = ((JrMyClassLoader) myClassLoader).defineReloadableClass($2, jrAccessorBytes(myClassLoader));" +
                  "    jrLogger.trace(\"Defined reloadable AfterBurner accessor: {} \", $_);" +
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
   * Uses the same cache key as the other Afterburner processors, the ClassName class.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader l) {
    return CachingPolicy.keyOnClasses(cp,
        "com.fasterxml.jackson.module.afterburner.util.ClassName"
    );
  }
}
