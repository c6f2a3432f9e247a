/*
 * Wraps bytecode processors and class event listeners so that they stop running once a chosen
 * class loader is destroyed. For each loader, a LoaderAttachment is created and stored in a public
 * static field of a one-field holder class that Javassist generates and defines inside that
 * loader, so the attachment stays reachable for as long as that loader's classes do, while the
 * static map holds it only through a WeakReference. Each adapter is added to its attachment's
 * list, which keeps it reachable. When the loader's destruction listener fires, the attachment
 * sets its destroyed flag and clears the list, and each adapter unregisters itself on its next
 * call. If the holder class cannot be defined, the attachment is kept in a static set instead.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.ProxyClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.RestrictedClassClassPath;
import org.zeroturnaround.javarebel.integration.support.RestrictedLoaderClassPath;

public class ClassLoaderLocalUtil {

  /**
   * Values are WeakReferences, so this map alone does not keep an attachment alive; the generated
   * holder class or failedAttachements does.
   */
  private static final Map<ClassLoader, WeakReference<LoaderAttachment>> attachments =
      (Map<ClassLoader, WeakReference<LoaderAttachment>>) Collections
          .synchronizedMap(new WeakIdentityHashMap<ClassLoader, WeakReference<LoaderAttachment>>(1));

  /**
   * Holds fallback attachments strongly because no holder class refers to them; onDestroy removes
   * them again.
   */
  private static final Set<LoaderAttachment> failedAttachements = Collections
      .synchronizedSet(new HashSet<LoaderAttachment>(1));

  /**
   * Binds to the loader that loaded the processor's own class.
   */
  public static ClassBytecodeProcessor bind(ClassBytecodeProcessor cbp) {
    return bind(cbp, cbp.getClass().getClassLoader());
  }

  /**
   * Callers should register the returned adapter, not cbp, because the adapter later removes
   * itself by identity when the loader is destroyed.
   */
  public static ClassBytecodeProcessor bind(ClassBytecodeProcessor cbp, ClassLoader cl) {
    LoaderAttachment la = getAttachment(cl);
    ClassBytecodeProcessor result = new DestructibleClassBytecodeProcessorAdapter(cbp, la);
    la.addReference(result);
    return result;
  }

  public static ClassEventListener bind(ClassEventListener cel) {
    return bind(cel, cel.getClass().getClassLoader());
  }

  public static ClassEventListener bind(ClassEventListener cel, ClassLoader cl) {
    LoaderAttachment la = getAttachment(cl);
    ClassEventListener result = new DestructibleClassEventListenerAdapter(cel, la);
    la.addReference(result);
    return result;
  }

  /**
   * Synchronizing on the synchronized map itself makes lookup, creation and put one step, so two
   * threads cannot create two attachments for the same loader.
   */
  private static LoaderAttachment getAttachment(ClassLoader cl) {
    synchronized (attachments) {
      WeakReference<LoaderAttachment> ref = attachments.get(cl);
      // The reference can be cleared once the attachment has been collected, which is handled the
      // same as a missing entry.
      LoaderAttachment la = (ref == null) ? null : (LoaderAttachment) ref.get();
      if (la == null) {
        la = attach(cl);
        IntegrationFactory.getInstance()
            .addClassLoaderDestructionListener(cl, WeakUtil.weak(la));
        attachments.put(cl, new WeakReference<LoaderAttachment>(la));
      }
      return la;
    }
  }

  /**
   * Any Throwable, including linkage errors from defining the class, falls back to a plain
   * attachment.
   */
  private static LoaderAttachment attach(ClassLoader cl) {
    try {

      return attachWithClass(cl);

    } catch (Throwable t) {
      LoggerFactory.getLogger("Util").info("Failed to create class loader attachment");
      LoggerFactory.getLogger("Util").error(t);

      // won't be collected
      LoaderAttachment la = new LoaderAttachment();
      failedAttachements.add(la);
      return la;
    }
  }

  private static LoaderAttachment attachWithClass(ClassLoader cl) throws Exception {
    // defineMethod is null when the reflective lookup failed; the exception sends attach into its
    // fallback path.
    if (defineMethod == null) {
      throw new IllegalStateException("defineMethod is null");
    }
    Class<?> c = createHolderClass(cl);
    Field f = c.getDeclaredField("__object");
    f.setAccessible(true);
    LoaderAttachment la = new LoaderAttachment();
    // Static field, so the target argument is null.
    f.set(null, la);
    return la;
  }

  private static final Method defineMethod = getDefineMethod();

  /**
   * Looks up the protected ClassLoader.defineClass(String, byte[], int, int, ProtectionDomain) and
   * makes it accessible; any failure yields null.
   */
  private static Method getDefineMethod() {
    try {
      Method m = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
      m.setAccessible(true);
      return m;
    } catch (Exception e) {
      return null;
    }
  }

  private static Class<?> defineClass(ClassLoader cl, String name, byte[] bytes) throws Exception {
    // Defines the whole array with a null protection domain.
    return (Class) defineMethod.invoke(cl, name, bytes, 0, bytes.length, null);
  }

  private static Class<?> createHolderClass(ClassLoader cl) throws Exception {

    // A fresh pool limited to the target loader plus Object, so the new class resolves only
    // against those.
    ClassPool cp = new ClassPool();
    cp.appendClassPath(new RestrictedLoaderClassPath(cl));
    cp.appendClassPath(new RestrictedClassClassPath(Object.class));

    // The suffix is the loader's identity hash in hex, e.g. identity hash 255 gives the suffix
    // "ff".
    String name = "org.zeroturnaround.javarebel.ref.StrongReference$$$" + Integer.toHexString(System.identityHashCode(cl));

    CtClass ctClass = cp.makeClass(name);
    ctClass.addField(CtField.make("public static Object __object;", ctClass));
    byte[] bytes = ctClass.toBytecode();

    return defineClass(cl, name, bytes);
  }

  private static class LoaderAttachment implements ClassLoaderDestructionListener {

    final List<Object> items = Collections.synchronizedList(new ArrayList<Object>(1));
    volatile boolean destroyed = false;

    public LoaderAttachment() {
    }

    public void addReference(Object o) {
      items.add(o);
    }

    /**
     * Also drops this from failedAttachements, so a fallback attachment can then be collected.
     */
    public void onDestroy(ClassLoader cl) {
      destroyed = true;
      items.clear();
      failedAttachements.remove(this);
    }

  }

  private static class DestructibleClassBytecodeProcessorAdapter
      implements ClassBytecodeProcessor, ProxyClassBytecodeProcessor {

    private final ClassBytecodeProcessor cbp;
    private final LoaderAttachment la;
    private final String identity;

    public DestructibleClassBytecodeProcessorAdapter(ClassBytecodeProcessor cbp, LoaderAttachment la) {
      this.cbp = cbp;
      this.la = la;
      identity = MiscUtil.identityToString(this) + "[" + MiscUtil.dumpToString(cbp) + "]";
    }

    /**
     * After destruction, unregisters itself and returns the bytecode unchanged instead of calling
     * the delegate.
     */
    public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
      if (la.destroyed) {
        IntegrationFactory.getInstance().removeIntegrationProcessor(this);
        return bytecode;
      }

      return cbp.process(cl, classname, bytecode);
    }

    public String toString() {
      return identity;
    }

    public ClassBytecodeProcessor getDelegate() {
      return cbp;
    }

  }

  private static class DestructibleClassEventListenerAdapter implements ClassEventListener {

    private final ClassEventListener cel;
    private final LoaderAttachment la;
    private final int priority;
    private final String identity;

    public DestructibleClassEventListenerAdapter(ClassEventListener cel, LoaderAttachment la) {
      this.cel = cel;
      this.la = la;
      // Priority is read once at construction and reported unchanged afterwards.
      priority = cel.priority();
      identity = MiscUtil.identityToString(this) + "[" + MiscUtil.dumpToString(cel) + "]";
    }

    public void onClassEvent(int eventType, Class<?> klass) {
      // After destruction, removes itself from the reloader and drops the event.
      if (la.destroyed) {
        ReloaderFactory.getInstance().removeClassReloadListener(this);
        return;
      }
      cel.onClassEvent(eventType, klass);
    }

    public int priority() {
      return priority;
    }

    public String toString() {
      return identity;
    }
  }

}
