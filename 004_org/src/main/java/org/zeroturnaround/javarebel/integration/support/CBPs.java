package org.zeroturnaround.javarebel.integration.support;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * This is the main utilty class that represents various helper methods that can be used for instrumenting
 * class bytecode via code block insertion.
 */
public abstract class CBPs {

  /**
   * Applies each change to the class at once. The skipIf methods return a shared no-op processor,
   * so the rest of a chain silently does nothing.
   */
  public static interface DirectProcessor {

    /**
     * Skip the transformation if there is no field with the given {@code fieldName}, otherwise
     * continue with this processor.
     *
     * @param fieldName the name of the field
     * @return this processor, or a processor that does nothing if the field is missing
     */
    DirectProcessor skipIfNoField(String fieldName);

    /**
     * Skip the transformation if there is no method with the given {@code methodName}, otherwise
     * continue with this processor.
     *
     * @param methodName the name of the method
     * @return this processor, or a processor that does nothing if the method is missing
     */
    DirectProcessor skipIfNoMethod(String methodName);

    /**
     * Adds new imports to current class.
     * @param pkg the package name
     * @return this so that we can chain the calls
     */
    DirectProcessor importPackage(String pkg);

    /**
     * Adds new imports to current class.
     * @param klass the imported class
     * @return this so that we can chain the calls
     */
    DirectProcessor importClass(Class<?> klass);

    /**
     * Adds new interface to current class
     * @param intfName the name of the interface
     * @return this so that we can chain the calls
     */
    DirectProcessor addInterface(String intfName) throws NotFoundException;

    /**
     * Adds new interface to current class
     * @param intf the interface class that needs to be added
     * @return this so that we can chain the calls
     */
    DirectProcessor addInterface(Class<?> intf) throws NotFoundException;

    /**
     * Inserts new field declaration
     * @param src declartion of the field as a string
     * @return this so that we can chain the calls
     */
    DirectProcessor addField(String src) throws CannotCompileException;

    /**
     * Inserts new logger declaration
     * @param fieldName name of the logger field
     * @param loggerName unique logger name
     * @return this so that we can chain the calls
     */
    DirectProcessor addLoggerField(String fieldName, String loggerName) throws CannotCompileException;

    /**
     * Inserts new method declaration
     * @param src declartion of the method as a string
     * @return this so that we can chain the calls
     */
    DirectProcessor addMethod(String src) throws CannotCompileException;

    /**
     * Alters all leaf (that are not calling other ctors within the same class) ctors of the class by
     * inserting additional code block before body.
     * @param src instrumenting source code
     * @return this so that we can chain the calls
     */
    DirectProcessor insertBeforeLeafCtors(String src) throws CannotCompileException;

    /**
     * Alters all leaf (that are not calling other ctors within the same class) ctors of the class by
     * inserting additional code block after body.
     * @param src instrumenting source code
     * @return this so that we can chain the calls
     */
    DirectProcessor insertAfterLeafCtors(String src) throws CannotCompileException;

    /**
     * Inserts new source into specified method
     * @param methodName the name of the method to instrument
     * @param src instrumenting source code
     * @return this so that we can chain the calls
     */
    DirectProcessor insertBefore(String methodName, String src) throws NotFoundException, CannotCompileException;

    /**
     * Rewrite the method body based on expression editor.
     * @param ee expression editor
     * @return this so that we can chain the calls
     */
    DirectProcessor instrument(String methodName, ExprEditor ee) throws NotFoundException, CannotCompileException;
  }

  /**
   * Records imports, interfaces and methods and applies them in process. The lists are never
   * cleared, so every processed class receives the same set.
   */
  public static class DelayedProcessor extends JavassistClassBytecodeProcessor {

    private List<String> intfs = new ArrayList<String>();
    private List<String> imports = new ArrayList<String>();
    private List<String> methods = new ArrayList<String>();

    public DelayedProcessor importPackage(String pkg) {
      imports.add(pkg);
      return this;
    }

    public DelayedProcessor addInterface(String intfName) {
      intfs.add(intfName);
      return this;
    }

    /**
     * Only the name is stored; it is resolved in the pool given to process, not through the
     * Class's own loader.
     */
    public DelayedProcessor addInterface(Class intf) {
      intfs.add(intf.getName());
      return this;
    }

    public DelayedProcessor addMethod(String method) {
      methods.add(method);
      return this;
    }

    /**
      * Same as {@link #addMethod(String)}.
      * @param method the method to add
      */
    public DelayedProcessor withMethod(String method) {
      return addMethod(method);
    }

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      // Imports are applied first so that method sources compiled afterwards can use short names.
      // They are registered on the shared ClassPool, so they stay for later compilations too.
      DirectProcessor processor = CBPs.process(cp, ctClass);
      for (String anImport: imports) {
        processor.importPackage(anImport);
      }
      for (String intf : intfs) {
        processor.addInterface(intf);
      }
      for (String method : methods) {
        processor.addMethod(method);
      }
    }
  }

  public static DelayedProcessor implement(String intfName) {
    return new DelayedProcessor().addInterface(intfName);
  }

  public static DelayedProcessor implement(Class intf) {
    return new DelayedProcessor().addInterface(intf);
  }

  public static DirectProcessor process(ClassPool cp, CtClass ctClass) {
    return new DirectProcessorImpl(cp, ctClass);
  }

  /**
   * Matches by method name alone, so every overload and every receiver type with that name is
   * replaced. src uses Javassist's $-variables such as $_ and $$.
   */
  public static ExprEditor replaceMethodCall(final String methodName, final String src) {
    return new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals(methodName)) {
          m.replace(src);
        }
      }
    };
  }

  private static class DirectProcessorImpl implements DirectProcessor {

    private ClassPool cp;
    private CtClass ctClass;

    public DirectProcessorImpl(ClassPool cp, CtClass ctClass) {
      this.cp = cp;
      this.ctClass = ctClass;
    }

    /**
     * Only fields declared on this class count; inherited ones do not.
     */
    public DirectProcessor skipIfNoField(String fieldName) {
      try {
        ctClass.getDeclaredField(fieldName);
        return this;
      } catch (NotFoundException e) {
        return NopDirectProcessor.INSTANCE;
      }
    }

    public DirectProcessor skipIfNoMethod(String methodName) {
      // Only methods declared on this class count, not inherited ones.
      return JavassistUtil.hasDeclaredMethod(ctClass, methodName) ? this : NopDirectProcessor.INSTANCE;
    }

    public DirectProcessor importPackage(String pkg) {
      cp.importPackage(pkg);
      return this;
    }

    /**
     * Throws NotFoundException if the interface cannot be found in the pool.
     */
    public DirectProcessor addInterface(String intfName) throws NotFoundException {
      ctClass.addInterface(cp.get(intfName));
      return this;
    }

    public DirectProcessor addInterface(Class<?> intf) throws NotFoundException {
      ctClass.addInterface(cp.get(intf.getName()));
      return this;
    }

    public DirectProcessor addMethod(String method) throws CannotCompileException {
      ctClass.addMethod(CtNewMethod.make(method, ctClass));
      return this;
    }

    public DirectProcessor insertAfterLeafCtors(String src) throws CannotCompileException {
      // Constructors that delegate to this(...) are skipped, so the inserted code runs once per
      // instance.
      for (CtConstructor ctor : ctClass.getConstructors()) {
        if (ctor.callsSuper()) {
          ctor.insertAfter(src);
        }
      }
      return this;
    }

    public DirectProcessor instrument(String methodName, ExprEditor ee) throws NotFoundException, CannotCompileException {
      // The method is looked up by name only; with overloads, only one of them is edited.
      ctClass.getDeclaredMethod(methodName).instrument(ee);
      return this;
    }

    public DirectProcessor importClass(Class<?> klass) {
      // Passes the fully qualified class name, which Javassist accepts for importing a single
      // class.
      cp.importPackage(klass.getName());
      return this;
    }

    public DirectProcessor addField(String src) throws CannotCompileException {
      ctClass.addField(CtField.make(src, ctClass));
      return this;
    }

    public DirectProcessor addLoggerField(String fieldName, String loggerName) throws CannotCompileException {
      // loggerName is pasted into a string literal unescaped, so it must not contain quotes or
      // backslashes.
      return addField("private final static org.zeroturnaround.javarebel.Logger "+fieldName+" = org.zeroturnaround.javarebel.LoggerFactory.getLogger(\""+loggerName+"\");");
    }

    public DirectProcessor insertBefore(String methodName, String src) throws NotFoundException, CannotCompileException {
      ctClass.getDeclaredMethod(methodName).insertBefore(src);
      return this;
    }

    public DirectProcessor insertBeforeLeafCtors(String src) throws CannotCompileException {
      for (CtConstructor ctor : ctClass.getConstructors()) {
        if (ctor.callsSuper()) {
          // Inserted after the super(...) call, so the code can use this but runs before the rest
          // of the constructor body.
          ctor.insertBeforeBody(src);
        }
      }
      return this;
    }
  }

  private static class NopDirectProcessor implements DirectProcessor {

    /**
     * Stateless, so one shared instance serves every skipped chain.
     */
    static NopDirectProcessor INSTANCE = new NopDirectProcessor();

    public DirectProcessor skipIfNoField(String fieldName) {
      return this;
    }

    public DirectProcessor skipIfNoMethod(String methodName) {
      return this;
    }

    public DirectProcessor importPackage(String pkg) {
      return this;
    }

    public DirectProcessor importClass(Class<?> klass) {
      return this;
    }

    public DirectProcessor addInterface(String intfName) throws NotFoundException {
      return this;
    }

    public DirectProcessor addInterface(Class<?> intf) throws NotFoundException {
      return this;
    }

    public DirectProcessor addField(String src) throws CannotCompileException {
      return this;
    }

    public DirectProcessor addLoggerField(String fieldName, String loggerName) throws CannotCompileException {
      return this;
    }

    public DirectProcessor addMethod(String method) throws CannotCompileException {
      return this;
    }

    public DirectProcessor insertBeforeLeafCtors(String src) throws CannotCompileException {
      return this;
    }

    public DirectProcessor insertAfterLeafCtors(String src) throws CannotCompileException {
      return this;
    }

    public DirectProcessor insertBefore(String methodName, String src) throws NotFoundException, CannotCompileException {
      return this;
    }

    public DirectProcessor instrument(String methodName, ExprEditor ee) throws NotFoundException, CannotCompileException {
      return this;
    }
  }
}
