/*
 * Runtime helpers called from the code injected into AspectJ's weaving entry class. fix wraps an
 * adaptor's generated-class handler in a proxy that defines generated classes as reloadable and
 * records their names. removeClass uses those names to leave generated classes alone, and for
 * other classes it drops cached state before they are woven again. Two thread-locals guard against
 * re-entry.
 */
package org.aspectj.weaver.tools;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.aspectj.weaver.ReferenceType;
import org.aspectj.weaver.UnresolvedType;
import org.aspectj.weaver.World;
import org.aspectj.weaver.bcel.BcelObjectType;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class JrWeavingAdaptorUtil {

  private static final Logger log= LoggerFactory.getLogger("AspectJ");
  /**
   * This BcelObjectType field is saved and restored around eviction, and removeClass checks it for
   * null before evicting.
   */
  private static final Field JAVA_CLASS_FIELD = ReflectionUtil.getDeclaredField(BcelObjectType.class, "javaClass");
  /**
   * This is true on a thread while a proxy is being created, so any fix call reached during that
   * work returns null instead of recursing.
   */
  private static ThreadLocal<Boolean> generatingClassHandler= new ThreadLocal<Boolean>() {
    protected Boolean initialValue() {
      return false;
    }
  };

  private static final Class<?>[] PROXY_INTERFACES= new Class[] { GeneratedClassHandler.class };
  /**
   * Proxies are defined in the handler interface's own loader, or in the system loader when that
   * interface comes from the bootstrap loader, which reports null.
   */
  private static final ClassLoader proxyClassLoader= GeneratedClassHandler.class.getClassLoader() != null ? GeneratedClassHandler.class.getClassLoader() : MiscUtil.getSystemClassLoader(); 

  static {
    // This runs on first initialization, which the empty runClassInitializationEagerly call from
    // the patched constructors triggers.
    preInitializeProxyClass();
  }
  
  /**
   * 
   * Tries to preload some classes ensuring the correct classloading order.
   */
  public static void runClassInitializationEagerly() {
    // nothing to do here
  }
  
  public static WeavingAdaptor fix(WeavingAdaptor weavingAdaptor, ClassLoader loader) {
    // While the guard is set, the injected getWeaver code receives null here as its weaver.
    if (generatingClassHandler.get()) {
      // avoid triggering fix implicitly while proxying the GeneratedClassHandler
      return null;
    }
    // Wrapping happens once per adaptor, so a handler that is already our proxy is kept on later
    // getWeaver calls.
    if (getWrapper(weavingAdaptor.generatedClassHandler) == null) {
      StopWatch sw= log.createStopWatch("AspectJ.fix");
      try {
        try {
          generatingClassHandler.set(true);
          // The current handler becomes the wrapper's delegate, and the loader passed to getWeaver
          // becomes the target for reloadable definitions.
          weavingAdaptor.generatedClassHandler= (GeneratedClassHandler) Proxy.newProxyInstance(proxyClassLoader, PROXY_INTERFACES, new GeneratedClassHandlerWrapper(weavingAdaptor.generatedClassHandler, loader));
        }
        finally {
          generatingClassHandler.remove();
        }
      }
      catch (IllegalArgumentException e) {
        // Proxy creation throws this when the interface isn't visible from the chosen loader, so
        // the loaders involved are logged and the exception is rethrown.
        log.info("Some ClassLoader mess. Target cl was {}, cl we used {}, the context cl was {} and we proxied {}", new Object[]{ MiscUtil.identityToString(loader), MiscUtil.identityToString(proxyClassLoader), MiscUtil.identityToString(Thread.currentThread().getContextClassLoader()), MiscUtil.identityToString(weavingAdaptor.generatedClassHandler) });
        throw e;
      }
      finally {
	      if (sw != null) {
	        sw.stop();
	      }
      }
    }
    return weavingAdaptor;
  }

  /*
   * Returns the wrapper behind a proxied handler, or null if the handler is not wrapped.
   */
  private static GeneratedClassHandlerWrapper getWrapper(GeneratedClassHandler handler) {
    if (handler != null && Proxy.isProxyClass(handler.getClass())) {
      InvocationHandler invocationHandler= Proxy.getInvocationHandler(handler);
      if (invocationHandler instanceof GeneratedClassHandlerWrapper)
        return (GeneratedClassHandlerWrapper) invocationHandler;
    }
    return null;
  }

  /* 
   * ThreadLocal loop guard.
   */
  private static ThreadLocal<String> classBeingRemoved= new ThreadLocal<String>();
  
  public static void removeClass(WeavingAdaptor weavingAdaptor, String className) {
    // A nested call for the class already being removed on this thread is logged with a stack
    // trace and skipped.
    if (className.equals(classBeingRemoved.get())) {
      log.error("Skipping recursive removeClass for {}", className, new Exception());
      return;
    }
    StopWatch sw= log.createStopWatch("AspectJ.removeClass");
    try {
      classBeingRemoved.set(className);
      boolean aspectJDevMode= false;
      GeneratedClassHandlerWrapper gchw= getWrapper(weavingAdaptor.generatedClassHandler);
      if (gchw != null) {
        // Classes that the wrapper recorded as generated are skipped entirely.
        if (gchw.isGeneratedClass(className))
          aspectJDevMode= true;
      }
      if (!aspectJDevMode) {        
        weavingAdaptor.generatedClasses.remove(className);
        // The generatedClasses entry is always dropped, but eviction also needs a world that is
        // not in minimal-memory mode and a resolved javaClass field.
        if (weavingAdaptor.bcelWorld != null && !weavingAdaptor.bcelWorld.isRunMinimalMemory() && JAVA_CLASS_FIELD != null) {
          evictWeavingState(weavingAdaptor.bcelWorld, className);
        }
      }
    }
    finally {
      classBeingRemoved.set(null);
      if (sw != null)
        sw.stop();
    }
  }

  private static void evictWeavingState(World world, String className) {
    // The dotted name becomes a signature, so com.example.Foo turns into Lcom/example/Foo;, and
    // only a type the world already knows is processed.
    ReferenceType rt= (ReferenceType) world.lookupBySignature(UnresolvedType.forName(className).getSignature());
    if (rt != null) {
      if (rt.getDelegate() instanceof BcelObjectType) {
        BcelObjectType bot= (BcelObjectType) rt.getDelegate();
        if (bot.hasBeenWoven()) {
          try {
            log.info("Evict weaving state for {}", className);
            // javaClass is read before eviction and written back after it, so the delegate keeps
            // that field whatever eviction does to it, and reflection errors are logged rather
            // than thrown.
            Object o= JAVA_CLASS_FIELD.get(bot);
            bot.evictWeavingState();
            JAVA_CLASS_FIELD.set(bot, o);
          }
          catch (IllegalArgumentException e) { log.error(e); }
          catch (IllegalAccessException e) { log.error(e); }
        }
      }
    }
  }

  private static void preInitializeProxyClass() {
    generatingClassHandler.set(true);
    try {
      InvocationHandler noopInvocationHandler= new InvocationHandler() {
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
          return null;
        }
      };
      // This throwaway proxy with a no-op handler only serves to create the proxy class ahead of
      // the first real fix.
      Proxy.newProxyInstance(proxyClassLoader, PROXY_INTERFACES, noopInvocationHandler);
    }
    finally {
      generatingClassHandler.set(false);
    }
  }

  public static World getWorld(WeavingAdaptor weavingAdaptor) {
    return weavingAdaptor.bcelWorld;
  }

  private static class GeneratedClassHandlerWrapper implements InvocationHandler {
    private final GeneratedClassHandler delegate;
    private final Collection<String> generatedClasses= Collections.synchronizedSet(new HashSet<String>());
    private final Collection<String> definedClasses= Collections.synchronizedSet(new HashSet<String>());
    /**
     * The loader is held weakly, and once it has been collected, classes go only to the delegate.
     */
    private final WeakReference<ClassLoader> loaderRef;
    public GeneratedClassHandlerWrapper(GeneratedClassHandler delegate, ClassLoader loader) {
      this.delegate= delegate;
      this.loaderRef= new WeakReference<ClassLoader>(loader);
    }
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // This relies on the handler's methods taking the class name first and the bytes last.
      String name= (String) args[0];
      byte[] newBytes= (byte[]) args[args.length - 1]; 
      // remember generated classes so that removeClass can skip them
      this.generatedClasses.add(name);
      ClassLoader cl= loaderRef.get();
      if (cl != null) {
        Class<?> result= IntegrationFactory.getInstance().defineReloadableClass(cl, name, newBytes, null);
        if (result != null) {
          return null;
        }
      }
      // pass each class to the original handler only once
      if (!definedClasses.contains(name)) {
        method.invoke(delegate, args);
        definedClasses.add(name);
      }
      return null;
    }
    public boolean isGeneratedClass(String name) {
      return generatedClasses.contains(name);
    }
  }

}
