package org.zeroturnaround.javarebel.integration.util.codegen;

import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Creates byte code processors that insert calls to Java handlers before or after selected methods.
 * The handlers are registered with an {@link Accessor}, which the instrumented code obtains from the
 * accessor provider class.
 * 
 * @see JavaCodeInvokerCBPFactory#getAccessor()
 */
public class JavaCodeInvokerCBPFactory {

  private static final Logger factoryLog = LoggerFactory.getLogger(JavaCodeInvokerCBPFactory.class.getSimpleName());

  // The default accessor, returned by getAccessor().
  private static final Accessor defaultAccessor = new AccessorImpl();

  // Whether instrumented classes cache the handlers in a local field.
  private volatile boolean useLocalCache = true;

  // Flag indicating if reflection should be used for instance naming.
  private volatile boolean useReflectionOnInstanceNaming = true;

  /**
   * The accessor provider class used by instrumented classes.
   */
  private volatile Class accessorProviderClass;

  /**
   * Fetched once from the provider. Handlers registered on it are found only if generated code
   * calling provider.getAccessor() gets this same instance back.
   */
  private final Accessor accessor;

  /**
   * Creates the JavaCodeInvokerCBPFactory that uses {@code JavaCodeInvokerCBPFactory.getAccessor()} as accessor provider which
   * providers the same {@link Accessor} instance as {@link JavaCodeInvokerCBPFactory#getAccessor()}.
   */
  public JavaCodeInvokerCBPFactory() {
    // This class's getAccessor returns one static accessor, so every factory built this way shares
    // it.
    this(JavaCodeInvokerCBPFactory.class);
  }

  /**
   * Creates the JavaCodeInvokerCBPFactory that uses the given Class as accessor provider if it provides
   * the {@code getAccessor()} public static method.
   * 
   * @param accessorProviderClass Gives access to the unique {@link Accessor}, that is used by byte-code processors
   * @throws IllegalArgumentException if the passed {@code accessorProviderClass} does not have the
   *           {@code getAccessor()} public static method or it has another return type than {@link Accessor}.
   */
  public JavaCodeInvokerCBPFactory(Class accessorProviderClass) {
    try {
      // getDeclaredMethod sees only methods declared on the class itself, not inherited ones. A
      // missing method surfaces as an IllegalArgumentException below.
      validate(accessorProviderClass);
      this.accessorProviderClass = accessorProviderClass;

      Method method = this.accessorProviderClass.getDeclaredMethod("getAccessor");
      // Static call, so the receiver is null.
      this.accessor = (Accessor) method.invoke(null);
    } catch (Exception e) {
      factoryLog.error(e);
      // Validation errors keep their own message; anything else, such as a missing method or a
      // failed invoke, is wrapped. Both are logged first.
      if (e instanceof IllegalArgumentException) {
        throw (IllegalArgumentException) e;
      } else {
        throw new IllegalArgumentException(e);
      }
    }
  }

  /**
   * Enables or disables the local handler cache in classes instrumented by processors created afterwards.
   */
  public void setUseLocalCache(boolean useLocalCache) {
    // Read when a processor is created. Processors created earlier keep the setting they were
    // built with.
    this.useLocalCache = useLocalCache;
  }

  private void validate(Class<?> accessorProvider) throws Exception {
    Method accessor = accessorProvider.getDeclaredMethod("getAccessor");
    if (!accessor.getReturnType().equals(Accessor.class)) {
      throw new IllegalArgumentException("Wrong return type for getAccessor() in " + accessorProvider);
    }
    // Instrumented classes call Provider.getAccessor() statically from their own code, which needs
    // a public static method.
    if (!Modifier.isPublic(accessor.getModifiers()) || !Modifier.isStatic(accessor.getModifiers())) {
      throw new IllegalArgumentException("getAccessor() must be public static in " + accessorProvider);
    }
  }

  /**
   * @return the default internal accessor
   */
  public static Accessor getAccessor() {
    return defaultAccessor;
  }

  /**
   * @return the useReflectionOnInstanceNaming
   */
  public boolean isUseReflectionOnInstanceNaming() {
    return this.useReflectionOnInstanceNaming;
  }

  /**
   * This property is passed to the logging handlers created by the log methods.
   * 
   * @param useReflectionOnInstanceNaming the useReflectionOnInstanceNaming to set
   */
  public void setUseReflectionOnInstanceNaming(boolean useReflectionOnInstanceNaming) {
    // Read only when a logging handler is created; existing handlers keep the old value.
    this.useReflectionOnInstanceNaming = useReflectionOnInstanceNaming;
  }

  public ClassBytecodeProcessor logMethodExit(LogPolicy logPolicy, String[] methodNames) {
    return logMethodExit(logPolicy, new MethodNameBasedSelector(methodNames));
  }

  public ClassBytecodeProcessor logMethodEntry(LogPolicy logPolicy, String[] methodNames) {
    return logMethodEntry(logPolicy, new MethodNameBasedSelector(methodNames));
  }

  /**
   * @param logPolicy that notifies about the methods called in the form
   * @param methodNames that filter only matching methods to be instrumented with log calls
   * @return Processor that wraps only methods selected by match rules with the log messages
   */
  public ClassBytecodeProcessor logMethodInvocation(LogPolicy logPolicy, String[] methodNames) {
    return logMethodInvocation(logPolicy, new MethodNameBasedSelector(methodNames));
  }

  public ClassBytecodeProcessor logMethodInvocation(LogPolicy logPolicy, final MethodSelector methodSelector) {
    // The logger is checked once, when the processor is created. If it is disabled then, no class
    // processed by the result is ever instrumented.
    if (!logPolicy.getLogger().isEnabled()) {
      return EMPTY_PROCESSOR;
    }
    // Each call creates its own handler and registers it with the accessor under a separate
    // identifier.
    final ClassBytecodeProcessor aProcessor = logMethodExit(logPolicy, methodSelector);
    final ClassBytecodeProcessor bProcessor = logMethodEntry(logPolicy, methodSelector);
    return new ClassBytecodeProcessor() {
      public byte[] process(ClassLoader classLoader, String className, byte[] bytes) {
        // Entry code is applied before exit code. Each processor receives the bytes returned by
        // the previous one.
        bytes = bProcessor.process(classLoader, className, bytes);
        bytes = aProcessor.process(classLoader, className, bytes);
        return bytes;
      }
    };
  }

  /**
   * @param logPolicy that notifies about the methods called in the form
   * @param methodSelector that filters only matching methods to be instrumented with log calls
   * @return Processor that wraps only methods selected by match rules with the log messages
   */
  public ClassBytecodeProcessor logMethodEntry(LogPolicy logPolicy, final MethodSelector methodSelector) {
    if (!logPolicy.getLogger().isEnabled()) {
      return EMPTY_PROCESSOR;
    }
    final BeforeMethodCallHandler handler = LoggingCallHandlerUtil.createMethodEnterLogHandler(logPolicy, useReflectionOnInstanceNaming);
    return insertBefore(handler, methodSelector);
  }

  /**
   * @param logPolicy that notifies about the methods called in the form
   * @param methodSelector that filters only matching methods to be instrumented with log calls
   * @return Processor that wraps only methods selected by match rules with the log messages
   */
  public ClassBytecodeProcessor logMethodExit(LogPolicy logPolicy, final MethodSelector methodSelector) {
    if (!logPolicy.getLogger().isEnabled()) {
      return EMPTY_PROCESSOR;
    }
    final AfterMethodCallHandler handler = LoggingCallHandlerUtil.createMethodExitLogHandler(logPolicy, useReflectionOnInstanceNaming);
    return insertAfter(handler, methodSelector);
  }

  /**
   * Returns a class file processor that makes sure the following is inserted into the start of each
   * method selected by the given {@code MethodSelector}.
   * 
   * @param handler is notified of the method entry
   * @param methodSelector used to select the methods that will be decorated
   * @return the configured Processor
   * 
   *         <pre>
   *   try {  
   *     BeforeMethodCallHandler _handler = (BeforeMethodCallHandler) __jrJavaCodeInvokerCache.get(&quot;_jrHandlerId&quot;);
   *     if (_handler == null) {
   *       Accessor _jrAccessor = AccessorProvider.getAccessor();
   *       _handler = _jrAccessor.getBeforeHandler(&quot;_jrHandlerId&quot;);
   *       __jrJavaCodeInvokerCache.put(&quot;_jrHandlerId&quot;, _handler);
   *     }
   *     _handler.onInsertBefore($0, &quot;CURRENT_METHOD_NAME&quot;, $args);
   *   } catch (Exception _jrEx) {
   *     LoggerFactory.getLogger(&quot;JavaCodeInvokerCBPFactory&quot;).error(_jrEx);
   *   }
   * </pre>
   */
  public ClassBytecodeProcessor insertBefore(BeforeMethodCallHandler handler, final MethodSelector methodSelector) {
    // Registration happens now, not when a class is processed, so the handler is already in place
    // before any instrumented code can look it up.
    final MethodInvokerCBP cbp = new InsertBeforeMethodInvokerCBP(handler, methodSelector, accessorProviderClass, this.useLocalCache);
    this.accessor.addBeforeMethodCallHandler(cbp.getIdentifier(), handler);
    return cbp;
  }

  /**
   * Returns a class file processor that makes sure the following is inserted into the start of each
   * method selected by the given {@code methodNames}.
   * 
   * @param handler is notified of the method entry
   * @param methodNames used to select the methods that will be decorated
   * @return the configured Processor
   * 
   *         <pre>
   *   try {  
   *     BeforeMethodCallHandler _handler = (BeforeMethodCallHandler) __jrJavaCodeInvokerCache.get(&quot;_jrHandlerId&quot;);
   *     if (_handler == null) {
   *       Accessor _jrAccessor = AccessorProvider.getAccessor();
   *       _handler = _jrAccessor.getBeforeHandler(&quot;_jrHandlerId&quot;);
   *       __jrJavaCodeInvokerCache.put(&quot;_jrHandlerId&quot;, _handler);
   *     }
   *     _handler.onInsertBefore($0, &quot;CURRENT_METHOD_NAME&quot;, $args);
   *   } catch (Exception _jrEx) {
   *     LoggerFactory.getLogger(&quot;JavaCodeInvokerCBPFactory&quot;).error(_jrEx);
   *   }
   * </pre>
   */
  public ClassBytecodeProcessor insertBefore(BeforeMethodCallHandler handler, String[] methodNames) {
    MethodSelector methodSelector = new MethodNameBasedSelector(methodNames);
    return insertBefore(handler, methodSelector);
  }

  /**
   * Returns a class file processor that notifies the handler after each method selected by the
   * given {@code MethodSelector} returns or throws; see {@link InsertAfterMethodInvokerCBP}.
   * 
   * @param handler is notified of the method exit
   * @param methodSelector used to select the methods that will be decorated
   * @return the configured Processor
   */
  public ClassBytecodeProcessor insertAfter(AfterMethodCallHandler handler, MethodSelector methodSelector) {
    // Same as insertBefore: the key is the handler's identity string, so adding the same handler
    // twice registers it under the same key.
    final MethodInvokerCBP cbp = new InsertAfterMethodInvokerCBP(handler, methodSelector, accessorProviderClass, this.useLocalCache);
    this.accessor.addAfterMethodCallHandler(cbp.getIdentifier(), handler);
    return cbp;
  }

  /**
   * Returns a class file processor that notifies the handler after each method selected by the
   * given {@code methodNames} returns or throws; see {@link InsertAfterMethodInvokerCBP}.
   * 
   * @param handler is notified of the method exit
   * @param methodNames used to select the methods that will be decorated
   * @return the configured Processor
   */
  public ClassBytecodeProcessor insertAfter(AfterMethodCallHandler handler, String[] methodNames) {
    MethodSelector methodSelector = new MethodNameBasedSelector(methodNames);
    return insertAfter(handler, methodSelector);
  }

  /**
   * Default {@link ClassBytecodeProcessor} that should perform no instrumentation.
   */
  private static final ClassBytecodeProcessor EMPTY_PROCESSOR = new JavassistClassBytecodeProcessor() {
    // Makes no edits. Returned when logging is disabled.
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    }
  };

}
