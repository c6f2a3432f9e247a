package org.zeroturnaround.javarebel.integration.util.codegen;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Processor that instruments a class and wraps the selected methods to notify a given
 * {@link AfterMethodCallHandler} after they are executed. It will either inform the
 * handler about exceptions or the return value (including void).
 * 
 * The instrumented code looks up the {@link AfterMethodCallHandler} by the identifier of this
 * processor through the accessor provider. If the local cache is enabled, the handler is stored in a
 * cache field of the instrumented class to avoid repeated lookups.
 */
class InsertAfterMethodInvokerCBP extends JavassistClassBytecodeProcessor implements MethodInvokerCBP {
  private static final Logger log = LoggerFactory.getLogger(InsertAfterMethodInvokerCBP.class.getSimpleName());

  /*
   * Name of the handler cache field added to instrumented classes.
   */
  private static final String CACHE_FIELD_NAME = "__jrJavaCodeInvokerCache";

  private final MethodSelector selector;
  private final AfterMethodCallHandler handler;
  private final String identifier;
  private final Class accessorProvider;
  private final boolean isCache;

  /**
   * Creates the processor that inserts the given handler into matched methods, with the local
   * cache enabled. The identifier is generated from the given handler and used as key to look it up.
   * 
   * The passed accessor provider is used to get the accessor that has the
   * {@link AfterMethodCallHandler} instance registered under the identifier.
   * 
   * @param handler That is notified when a selected method has been executed.
   * @param selector Selects which methods to instrument
   * @param accessorProvider Provides access to the unique {@link AfterMethodCallHandler} for this
   *          instance
   */
  public InsertAfterMethodInvokerCBP(final AfterMethodCallHandler handler, final MethodSelector selector,
      final Class accessorProvider) {
    this(handler, selector, accessorProvider, true);
  }

  /**
   * Creates the processor that inserts the given handler into matched methods. The identifier is
   * generated from the given handler and used as key to look it up.
   * 
   * The passed accessor provider is used to get the accessor that has the
   * {@link AfterMethodCallHandler} instance registered under the identifier.
   * 
   * @param handler That is notified when a selected method has been executed.
   * @param selector Selects which methods to instrument
   * @param accessorProvider Provides access to the unique {@link AfterMethodCallHandler} for this
   *          instance
   * @param localCacheEnabled false if the handler should be looked up through the accessor on every call
   */
  public InsertAfterMethodInvokerCBP(final AfterMethodCallHandler handler, final MethodSelector selector,
      final Class accessorProvider, boolean localCacheEnabled) {
    this.handler = handler;
    this.selector = selector;
    this.accessorProvider = accessorProvider;
    // The handler's identity string is both the key the factory registers the handler under and
    // the literal embedded in the generated code, so two processors built for the same handler
    // instance share one key.
    this.identifier = MiscUtil.identityToString(this.handler);
    this.isCache = localCacheEnabled;
  }

  /**
   * Instruments each method of the class selected by {@link InsertAfterMethodInvokerCBP#selector}.
   * After a normal return the handler is notified with the return value (or void), and a catch block
   * for {@link Throwable} is added that notifies the handler of the exception and rethrows it. With
   * the local cache enabled, the inserted code looks like this (on one single line in the generated
   * code):
   * 
   * <pre>
   * try {
   *   AfterMethodCallHandler _handler = (AfterMethodCallHandler) __jrJavaCodeInvokerCache.get(&quot;_jrHandlerId&quot;);
   *   if (_handler == null) {
   *     Accessor _jrAccessor = AccessorProvider.getAccessor();
   *     _handler = _jrAccessor.getAfterHandler(&quot;_jrHandlerId&quot;);
   *     __jrJavaCodeInvokerCache.put(&quot;_jrHandlerId&quot;, _handler);
   *   }
   *   _handler.onInsertAfter($0, &quot;CURRENT_METHOD_NAME&quot;, $args, ReturnValueFactory.valueType(($w)$_));
   * } catch (Exception _jrEx) {
   *   LoggerFactory.getLogger(&quot;JavaCodeInvokerCBPFactory&quot;).error(_jrEx);
   * } finally {
   * }
   * </pre>
   * 
   * In the catch block {@code ReturnValueFactory.exceptionType($e, returnsVoid)} is passed instead
   * and the {@code finally} block rethrows {@code $e}.
   * 
   * @param cp Used to inspect class hierarchy
   * @param classLoader classloader, that is normally used to reflect the instance
   * @param ctClass The class to patch
   */
  public void process(final ClassPool cp, final ClassLoader classLoader, final CtClass ctClass) throws Exception {
    // The generated source uses short names such as ReturnValueFactory and LoggerFactory, so these
    // packages must be imported into the pool before any insertAfter or addCatch compiles it.
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.codegen");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util.concurrent");
    cp.importPackage("java.util");
    cp.importPackage(Accessor.class.getName());
    log.trace("Starting patching " + ctClass.getName());

    // The field has to exist before the methods are compiled, because the cached variant of the
    // generated code reads and writes CACHE_FIELD_NAME directly.
    if (this.isCache) {
      InternalUtil.addJavaCodeInvokerCache(ctClass, log, CACHE_FIELD_NAME);
    }

    // Only methods declared in this class are visited; inherited methods and constructors are
    // never instrumented.
    for (final CtMethod method : ctClass.getDeclaredMethods()) {
      if (this.selector.isHandlerApplied(method)) {
        log.trace("patch method " + method.getMethodInfo());
        // The normal-return code goes in first, then the Throwable catch, whose source must end by
        // rethrowing $e through its finally block.
        method.insertAfter(this.createInvokerCode(ctClass, method, false));
        method.addCatch(this.createInvokerCode(ctClass, method, true), cp.get(Throwable.class.getName()));
      }
    }
    log.trace("Finished patching " + ctClass.getName());
  }

  /**
   * Builds Javassist source: $_ is the return value, $e the caught throwable, $args the arguments
   * as Object[], and ($w) boxes primitives. For an int method the value part reads
   * "ReturnValueFactory.valueType(($w)$_)"; void methods never touch $_.
   */
  private String createInvokerCode(final CtClass ctClass, final CtMethod method, boolean isException)
      throws NotFoundException {
    final boolean returnsVoid = method.getReturnType().equals(CtClass.voidType);
    final String normalMethodReturnType = returnsVoid ? "ReturnValueFactory.voidType()"
        : "ReturnValueFactory.valueType(($w)$_)";
    final String returnValue = !isException ? normalMethodReturnType : "ReturnValueFactory.exceptionType($e, "
        + returnsVoid + ")";
    final boolean isStatic = Modifier.isStatic(method.getModifiers());
    // Static methods have no $0, so the class literal is passed instead, e.g. "a.b.Foo.class".
    final String thisRef = !isStatic ? "$0" : ctClass.getName() + ".class";

    // Without the cache, every call goes through the accessor provider and the accessor.
    if (!this.isCache) {
      return "try {  " + Accessor.class.getName() + " _jrAccessor = " + this.accessorProvider.getName()
          + ".getAccessor();" + "  _jrAccessor.invokeAfterHandler(\"" + this.identifier + "\", " + thisRef + ", \""
          + method.getName() + "\", $args, " + returnValue + ");" + "} catch (Exception _jrEx) {"
          + "  LoggerFactory.getLogger(\"JavaCodeInvokerCBPFactory\").error(_jrEx);" + "} finally {" + "  "
          + (isException ? "throw $e;" : "") + "}";
    }

    // Exceptions raised by the lookup or by the handler are only logged, so the instrumented
    // method keeps its own result. Errors are not caught here. In the catch variant the finally
    // block rethrows the original $e either way.
    return "try {  " + AfterMethodCallHandler.class.getName() + " _handler = (" + AfterMethodCallHandler.class.getName()
        + ")" + CACHE_FIELD_NAME + ".get(\"" + this.identifier + "\");" + "  if (_handler == null) {" + "    " + Accessor.class.getName()
        + " _jrAccessor = " + this.accessorProvider.getName() + ".getAccessor();"
        + "    _handler = _jrAccessor.getAfterHandler(\"" + this.identifier + "\");" + "    " + CACHE_FIELD_NAME + ".put(\"" + this.identifier
        + "\", _handler);" + "  }" + "  _handler.onInsertAfter(" + thisRef + ", \"" + method.getName() + "\", $args, "
        + returnValue + ");" + "} catch (Exception _jrEx) {"
        + "  LoggerFactory.getLogger(\"JavaCodeInvokerCBPFactory\").error(_jrEx);" + "} finally {" + "  "
        + (isException ? "throw $e;" : "") + "}";
  }

  /**
   * The factory registers the handler under this value, and it must match the string compiled into
   * instrumented classes.
   */
  public String getIdentifier() {
    return this.identifier;
  }
}
