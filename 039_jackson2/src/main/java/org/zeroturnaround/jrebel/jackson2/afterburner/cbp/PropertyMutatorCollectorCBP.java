/*
 * Rewrites Afterburner's mutator collector so that the mutator classes it generates for bean
 * properties can be defined, and later redefined, through a reloading class loader. process first
 * adds a static logger that all of the injected code uses. It then branches on the Jackson
 * version. For 2.6 or newer, it swaps the loadAndResolve call inside generateMutatorClass. For
 * older versions, it adds helper methods that regenerate the mutator bytes on demand, then
 * rewrites buildMutator to define or redefine the mutator from those bytes. Cached results are
 * keyed on Afterburner's ClassName helper class.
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

public class PropertyMutatorCollectorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as ReloaderFactory,
    // IntegrationFactory, LoggerFactory and MyClassLoader, so they must be registered before any
    // CtField.make or method compilation below.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("com.fasterxml.jackson.module.afterburner.util");
    cp.importPackage("org.zeroturnaround.jrebel.jackson2.afterburner");

    // Javassist compiles each replacement as it is made, so jrLogger has to exist before either
    // branch instruments a method that references it.
    CtField field = CtField.make(
      "private static final Logger jrLogger = LoggerFactory.getLogger(\"Jackson2\");"
      , ctClass);

    ctClass.addField(field);

    if (Jackson2VersionUtil.isJackson26OrNewer(cp)) {
      manageGeneratedMutator(ctClass);
    } else {
      AfterBurnerCBPHelper.implementJrAfterBurnerGenerator(cp, ctClass);
      // Order matters: the replacement code in makeGeneratedMutatorRelodable calls jrMutatorBytes,
      // which acquireBytesOfGeneratedMutator adds, so that method must run first or compilation
      // fails.
      acquireBytesOfGeneratedMutator(cp, ctClass);
      makeGeneratedMutatorRelodable(cp, ctClass);
    }
  }
  
  /**
   * delegate storing generated class' bytes to Jackson code in case of Jackson 2.6+
   */
  private void manageGeneratedMutator(CtClass ctClass) throws CannotCompileException, NotFoundException{
    
    CtMethod generateMutatorClass = ctClass.getDeclaredMethod("generateMutatorClass");
    // For reloadable bean classes, each loadAndResolve call is sent to JrMyClassLoader's
    // defineRelodableClass on the same receiver with the call's first two arguments. Any other
    // bean class keeps the original call with all its arguments.
    generateMutatorClass.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("loadAndResolve".equals(m.getMethodName())) {
          m.replace("{"
            + "  if (ReloaderFactory.getInstance().isReloadableClass(this.beanClass)) {"
            + "    jrLogger.trace(\"Defined managed AfterBurner mutator: {} \", $_);"
            + "    $_ = ((JrMyClassLoader) $0).defineRelodableClass($1, $2);"
            + "  }"
            + "  else {"
            + "    $_ = $proceed($$);"
            + "  }"
            + "}");
        }
      }
    });
  }


  /**
   *  Tracks generated mutator class' bytes. This allows to re-define same generated class but with different class loader
   *
   */
  private void acquireBytesOfGeneratedMutator(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {

    //copy  generateMutatorClass with adjusted code
    CtMethod jrGenerateMutatorBytes = CtNewMethod.copy(ctClass.getDeclaredMethod("generateMutatorClass"),
      "jrGenerateMutatorBytes", ctClass, null);
    // Only the return type changes to byte[]; the parameter list stays the same, so the copy takes
    // the same arguments as generateMutatorClass.
    jrGenerateMutatorBytes.getMethodInfo().setDescriptor(Descriptor.ofMethod(cp.get(byte[].class.getName()), jrGenerateMutatorBytes.getParameterTypes()));
    jrGenerateMutatorBytes.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("loadAndResolve".equals(m.getMethodName())) {
          // The early return hands back loadAndResolve's second argument, which must be a byte
          // array to match the new return type, so the copy yields the generated bytes instead of
          // a loaded class.
          m.replace("{"
            + "  $_ = null;"
            + "  return $2;"
            + "}");
        }
      }
    });
    ctClass.addMethod(jrGenerateMutatorBytes);


    // jrMutatorBytes rebuilds the arguments from the beanClass field: for a bean a.b.User, srcName
    // is "a.b.User$Access4JacksonDeserializer", and generatedClass is whatever internalClassName
    // returns for it.
    CtMethod jrMutatorBytes = CtNewMethod.make("private byte[] jrMutatorBytes(MyClassLoader classloader) {"
      + "  String srcName = beanClass.getName() + \"$Access4JacksonDeserializer\";"
      + "  String generatedClass = internalClassName(srcName);"
      + "  return jrGenerateMutatorBytes(classloader, srcName, generatedClass);"
      + "}",
      ctClass);

    ctClass.addMethod(jrMutatorBytes);
  }

  private void makeGeneratedMutatorRelodable(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod buildMutator = ctClass.getDeclaredMethod("buildMutator");

    // myClassLoader holds the receiver of the loadClass call so that the later
    // generateMutatorClass replacement can reuse it; it is set to null at entry so it has a value
    // on every path.
    buildMutator.addLocalVariable("myClassLoader", cp.get("com.fasterxml.jackson.module.afterburner.util.MyClassLoader"));
    buildMutator.insertBefore("myClassLoader = null;");
    buildMutator.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("loadClass".equals(m.getMethodName())) {
          // Performs the original lookup, and when hasBaseClassChanged is set, redefines the found
          // class with freshly generated bytes. An unmanaged result is logged as an error, and the
          // trace line is written either way.
          m.replace("{"
            + "  myClassLoader = $0;"
            + "  $_ = $proceed($$);"
            + ""
            + "  if (hasBaseClassChanged) {"
            + "    boolean managed = IntegrationFactory.getInstance().redefineReloadableClass($_, jrMutatorBytes(myClassLoader));"
            + "    if (!managed) {"
            + "      jrLogger.error(\"Redefining a non-managed AfterBurner mutator: {} \", $_);"
            + "    }"
            + "    jrLogger.trace(\"Redefined reloadable AfterBurner mutator: {} \", $_);"
            + "  }"
            + "}");
        } else if ("generateMutatorClass".equals(m.getMethodName())) {
          // Reads myClassLoader, so it depends on a loadClass call earlier in buildMutator having
          // stored the loader. $2 is the name passed to defineReloadableClass.
          m.replace("{ "
            + "  if (ReloaderFactory.getInstance().isReloadableClass(this.beanClass)) {"
            + "    $_ = ((JrMyClassLoader) myClassLoader).defineReloadableClass($2, jrMutatorBytes(myClassLoader));"
            + "    jrLogger.trace(\"Defined reloadable AfterBurner mutator: {} \", $_);"
            + "  }"
            + "  else {"
            + "    $_ = $proceed($$);"
            + "  }"
            + "}");
        }
      }
    });
  }

  @Override
  protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, "com.fasterxml.jackson.module.afterburner.util.ClassName");
  }
}
