/*
 * Adapts a Liberty CDI archive class so that it can be rescanned. It adds the rescanner interface,
 * a JAX-RS class lookup, a jrRescan that clears classNames and calls getClassNames again, an empty
 * checkChangeablePaths and a getBeansXml override. It also edits the class-name scan so that added
 * names are converted to dotted form. After the scan returns, classes found under the container's
 * URLs are added. Checks for optional server classes decide the generated source, and the caching
 * key records those checks.
 */
package org.zeroturnaround.jrebel.weld2.websphere.cbp;

import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.weld.WlpUtil;
import org.zeroturnaround.jrebel.weld2.websphere.JrWlpRescanner;

public class WlpArchiveImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");

    cp.importPackage("com.ibm.ws.container.service.annotations");
    cp.importPackage("com.ibm.wsspi.adaptable.module");
    cp.importPackage("com.ibm.wsspi.anno.targets");

    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet.wlp");
    cp.importPackage("com.ibm.ws.container.service.annocache");
    cp.importPackage(WlpUtil.class.getName());

    ctClass.addInterface(cp.get(JrWlpRescanner.class.getName()));

    // Collects JAX-RS provider, resource and application classes from the web annotations
    String getWebAnnotations = cp.getOrNull("com.ibm.ws.container.service.annocache.AnnotationsBetaHelper") != null
      ? "AnnotationsBetaHelper.getWebAnnotations(getContainer());"
        : "(WebAnnotations) getContainer().adapt(WebAnnotations.class);";
    // Gathers provider, path and application-path classes, and then adds implementors and
    // subclasses of Application. The loop iterates over a copy of the set because adding to the
    // set it iterates would throw ConcurrentModificationException. The loop adds implementors of
    // every class collected so far, one level deep; for example, a found Application subclass
    // MyApp brings in implementors of MyApp. UnableToAdaptException is swallowed silently and
    // other exceptions are logged. Both of those paths return the shared empty set.
    ctClass.addMethod(CtMethod.make("" +
        "public Set getJaxrsClasses() {" +
        "  try {" +
        "    WebAnnotations webAnnotations = " + getWebAnnotations +
        "    webAnnotations.openInfoStore();" +
        "    RebelAnnotationTargets targets = (RebelAnnotationTargets) webAnnotations.getAnnotationTargets();" +
        "    Set allComponentsClassNames = new HashSet();" +
        "    allComponentsClassNames.addAll(targets.getAllInheritedAnnotatedClasses(\"javax.ws.rs.ext.Provider\", 1));" +
        "    allComponentsClassNames.addAll(targets.getAllInheritedAnnotatedClasses(\"javax.ws.rs.Path\", 1));" +
        "    allComponentsClassNames.addAll(targets.getAllInheritedAnnotatedClasses(\"javax.ws.rs.ApplicationPath\", 1));" +

        // register implementations of core JAX-RS API as they're not annotated
        "    allComponentsClassNames.addAll(targets.getAllImplementorsOf(\"javax.ws.rs.core.Application\"));" +
        "    allComponentsClassNames.addAll(targets.getSubclassNames(\"javax.ws.rs.core.Application\"));" +
        "    for (Iterator iterator = new HashSet(allComponentsClassNames).iterator(); iterator.hasNext();) {" +
        "      allComponentsClassNames.addAll(targets.getAllImplementorsOf((String) iterator.next()));" +
        "    }" +
        "    webAnnotations.closeInfoStore();" +
        "    return allComponentsClassNames;" +
        "  } catch (UnableToAdaptException ignoredIfNotWebModule) {" +
        "  } catch (Exception e) {" +
        "    LoggerFactory.getLogger(\"Weld2\").warnEcho(\"Failed to lookup JAX-RS classes\", e);" +
        "  }" +
        "  return Collections.EMPTY_SET;" +
        "}", ctClass));

    // Sets classNames to null before calling getClassNames, so the value returned is whatever
    // getClassNames yields without that stored set.
    ctClass.addMethod(CtNewMethod.make("" +
        "public Set jrRescan() {" +
        "  this.classNames = null;" +
        "  return getClassNames();" +
        "}", ctClass));

    // Intentionally empty; this archive type registers no changeable paths.
    ctClass.addMethod(CtNewMethod.make("" +
        "public void checkChangeablePaths() {" +
        "}", ctClass));

    // Converts path-style names to dotted names; for example, "a/b/Foo" and "a\b\Foo" both become
    // "a.b.Foo", and null is passed through. The quadruple backslash in the Java literal becomes
    // an escaped backslash char in the generated source.
    ctClass.addMethod(CtMethod.make("" +
        "private static String toClassName(Object arg) {" +
        "  if (arg == null) return null;" +
        "  return ((String) arg).replace('\\\\', '.').replace('/', '.');" +
        "}", ctClass));
    // The method's returned set is the set that receives the extra class names.
    CtMethod scanForAllClassNames = JavassistUtil.getDeclaredMethod(ctClass, "scanForAllClassNames",
      new String[] { "com.ibm.wsspi.adaptable.module.Container", String.class.getName() });

    String resultSet = "$_";
    // If this method is also missing, getDeclaredMethod throws NotFoundException and processing
    // fails.
    if (scanForAllClassNames == null) {
      // Fallback: class names are collected into the third argument
      scanForAllClassNames = ctClass.getDeclaredMethod("collectClassNames", cp.get(new String[] { "com.ibm.wsspi.adaptable.module.Container", String.class.getName(), Set.class.getName() }));
      resultSet = "$3";
    }
    // Every call named add in the method is rewritten regardless of its receiver, so each added
    // value passes through toClassName.
    scanForAllClassNames.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("add".equals(m.getMethodName()))
          m.replace("$_ = $proceed(toClassName($1));");
      }
    });

    // insertAfter code runs on normal return. resultSet is $_ (the returned set) or $3 (the set
    // passed in). A null container skips the URL scan.
    scanForAllClassNames.insertAfter("if (container != null) " + resultSet + ".addAll(WlpUtil.scanClasses(container.getURLs()));");

    // Uses the public interfaces package when it exists, and otherwise the internal one; the same
    // rule applies to ArchiveType below.
    String resourceClassName = cp.getOrNull("com.ibm.ws.cdi.interfaces.Resource") != null
      ? "com.ibm.ws.cdi.interfaces.Resource"
      : "com.ibm.ws.cdi.internal.interfaces.Resource";

    String archiveTypeClassName = cp.getOrNull("com.ibm.ws.cdi.interfaces.ArchiveType") != null
      ? "com.ibm.ws.cdi.interfaces.ArchiveType"
      : "com.ibm.ws.cdi.internal.interfaces.ArchiveType";

    // If a beans.xml is found among the container URLs, the result is a dynamic proxy of the
    // Resource interface whose calls go to WlpUtil's handler for that URL. The flag tells
    // findBeansXml whether the archive is a web module. When nothing is found, the superclass
    // result is returned.
    ctClass.addMethod(CtNewMethod.make("" +
        "public " + resourceClassName + " getBeansXml() {" +
        "  URL u = WlpUtil.findBeansXml(" +
        "    getContainer().getURLs(), " +
        "    getType() == " + archiveTypeClassName + ".WEB_MODULE);" +
        "  if (u != null) {" +
        "    return (" + resourceClassName + ") java.lang.reflect.Proxy.newProxyInstance(" +
        "      " + resourceClassName + ".class.getClassLoader(), " +
        "      new Class[] {" + resourceClassName + ".class}, " +
        "      WlpUtil.getURLInvocationHandler(u));" +
        "  }" +
        "  return super.getBeansXml();" +
        "}", ctClass));
  }

  /**
   * Each of these three classes changes the generated source depending on whether it exists, so
   * the cache is keyed on their presence.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Resource/ArchiveType interfaces might appear in different packages
    return CachingPolicy.keyOnClasses(cp, new String[] {
      "com.ibm.ws.cdi.interfaces.Resource",
      "com.ibm.ws.cdi.interfaces.ArchiveType",
      "com.ibm.ws.container.service.annocache.AnnotationsBetaHelper" });
  }
}
