/*
 * Rewrites a bean deployment archive class with Javassist as it loads, so that its classes can be
 * rescanned and its beans.xml watched for changes. process adds state fields and interfaces, then
 * copies the existing scan method (scan or scanForBeans) into a new _scan method. The copy ignores
 * the already-scanned guards and refills the archive's class-name sets from the rescanner. The
 * original scan method records the seen class names and the beans.xml on its first run only, and
 * getChanges later compares against them. jrRescan marks the current injection targets as
 * refreshable and calls _scan, after which getJEEComponentInjectionTarget rebuilds each marked
 * target once.
 */
package org.zeroturnaround.jrebel.weld2.websphere.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.weld.BeansXmlMonitor;
import org.zeroturnaround.jrebel.core.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.jrebel.core.weld.WlpUtil;
import org.zeroturnaround.jrebel.weld2.websphere.JrWlpBeanDeploymentArchive;

/**
 * Every member this processor adds is compiled from source strings, so the packages imported into
 * the pool at the start of process must cover every simple name used in those strings.
 */
public class WlpBeanDeploymentArchiveImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the Javassist compiler resolve short names such as Set, BeansXml or
    // BdaClasspathManager below; a name it cannot resolve makes CtField.make or CtNewMethod.make
    // throw CannotCompileException.
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.ibm.ws.cdi.impl.utils");
    cp.importPackage("com.ibm.ws.cdi.impl.weld");
    cp.importPackage("com.ibm.ws.cdi.internal.interfaces");
    cp.importPackage("org.glassfish.api.deployment.archive");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.weld.bootstrap.spi");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.glassfish");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.helper");
    cp.importPackage("org.zeroturnaround.jrebel.core.weld");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.websphere");
    // Imports the single class by its full name, so the injected code can call its static methods
    // as WlpUtil.enterScan and so on.
    cp.importPackage(WlpUtil.class.getName());

    ctClass.addField(
        CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weld2\");", ctClass));

    // jrRescan fills this set and getJEEComponentInjectionTarget drains it;
    // Collections.synchronizedSet makes each add and remove synchronized on the set.
    ctClass.addField(
        CtField.make("private final Set refreshableTargets = Collections.synchronizedSet(new HashSet());", ctClass));

    ctClass.addField(
        CtField.make("private final BdaClasspathManager _bdaclasspathMonitor = WlpUtil.getBdaClasspathManager();",
                     ctClass));

    ctClass.addField(
        CtField.make("private final " + BeansXmlMonitor.class.getName()
                     + " _beansXmlMonitor = new BeansXmlMonitor();",
                     ctClass));

    // Stays true until the first run of the original scan method finishes; the code inserted after
    // that method then clears it, so the seen names and the previous beans.xml are captured only
    // once.
    ctClass.addField(
        CtField.make("private boolean _isInitialScan = true;", ctClass));

    // Names of the bean classes found by the first scan, handed to the change finder in
    // getChanges.
    ctClass.addField(
        CtField.make("private Set _namesOfSeenClasses = new HashSet();", ctClass));

    ctClass.addField(
        CtField.make("private BeansXml _previousBeansXml;", ctClass));

    ctClass.addInterface(cp.get(JrWlpBeanDeploymentArchive.class.getName()));

    ctClass.addField(
        CtField.make("private JrWlpRescanner _rescanner;", ctClass));

    // Stays false until enableReloading is called and is reported by the jrIsRescannable() method
    // added below.
    ctClass.addField(
        CtField.make("private boolean jrIsRescannable = false;", ctClass));

    // Rewrites createInjectionTargetsForJEEComponentClasses, unless the class has the field layout
    // checked by isWlpBeta201510.
    skipJaxrsInjectionPointsIfNoCDI(cp, ctClass);

    ctClass.addMethod(
        CtNewMethod.make(
            "public void setRescanner(JrWlpRescanner rescanner) {"
            + "  this._rescanner = rescanner;}"
        , ctClass));

    ctClass.addMethod(
        CtNewMethod.make(
            "public void enableReloading() {"
            + "  this.jrIsRescannable = true;}"
        , ctClass));

    CtMethod scanMethod;
    // Looks for scan first and falls back to scanForBeans; if neither exists, the
    // NotFoundException propagates out of process.
    try {

      // some versions of WLP have a single "scan" method
      scanMethod = ctClass.getDeclaredMethod("scan");
    } catch (NotFoundException e) {

      // some other versions of WLP have separated scan methods into two:
      scanMethod = ctClass.getDeclaredMethod("scanForBeans");
    }

    // Recreate the original class scan code
    CtMethod copyMethod = CtNewMethod.copy(scanMethod, "_scan", ctClass, null);
    // The copy was taken just above, before this insertAfter, so _scan does not get this
    // first-scan bookkeeping. When scan exists, beanClasses is a map keyed by class name;
    // otherwise it is a collection of Class objects whose names are collected one by one.
    scanMethod.insertAfter(
          "if (_isInitialScan) {"
        + (JavassistUtil.hasDeclaredMethod(ctClass, "scan")
            ? "  _namesOfSeenClasses.addAll(this.beanClasses.keySet());"
            : "  for (Iterator it = beanClasses.iterator(); it.hasNext();) {"
            + "    Class k = (Class) it.next();"
            + "    _namesOfSeenClasses.add(k.getName());"
            + "  }"
        )
        + "  _previousBeansXml = beansXml;"
        + "  _isInitialScan = false;"
        + "}"
    );
    ctClass.addMethod(copyMethod);

    // Disable checks of the "scanned" field in the recreated method
    copyMethod.instrument(new ExprEditor() {
      // Every read of the scanned field in _scan evaluates to false, so a guard that would return
      // early after the first scan lets the rescan through; writes to the field are left
      // unchanged.
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.isReader() && "scanned".equals(f.getFieldName())) {
          f.replace("$_ = false;");
        }
      }

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Inside _scan, hasBeenScanned always yields true, and a nested scanForBeans call is not
        // made at all; its result is null.
        if ("hasBeenScanned".equals(m.getMethodName())) {
          m.replace("$_ = true;");
        } else if ("scanForBeans".equals(m.getMethodName())) {
          m.replace("$_ = null;");
        }
      }
    });

    // Enable rescan on rebels condition from the original class
    if (JavassistUtil.hasDeclaredField(ctClass, "allClassNames")) {
      // With no rescanner set, _scan does nothing. Otherwise the archive's names are replaced with
      // the rescanner's result. For example, old names {A,B} and a rescan result {A,C} give {A,C}.
      // The finally block runs exitScan even if jrRescan throws.
      copyMethod.insertBefore(
          "if (_rescanner == null)"
          + "  return;"

          + "this.allClassNames.clear();"
          + "  WlpUtil.enterScan(_bdaclasspathMonitor);"
          + "try {"
          + "  this.allClassNames.addAll(this._rescanner.jrRescan());"
          + "}"
          + "finally {"
          + "  WlpUtil.exitScan();"
          + "}"
      );
    } else {
      // allClasses also holds names from elsewhere, so only this archive's old names are removed
      // before archiveClassNames is refilled. For example, allClasses {A,B,X} with archive names
      // {A,B} and a rescan result {A,C} becomes {X,A,C}.
      copyMethod.insertBefore(
          "if (_rescanner == null)"
          + "  return;"

          + "this.allClasses.removeAll(this.archiveClassNames);"
          + "this.archiveClassNames.clear();"
          + "  WlpUtil.enterScan(_bdaclasspathMonitor);"
          + "try {"
          + "  this.archiveClassNames.addAll(this._rescanner.jrRescan());"
          + "  this.allClasses.addAll(this.archiveClassNames);"
          + "}"
          + "finally {"
          + "  WlpUtil.exitScan();"
          + "}"
      );
    }

    // Monitor beans.xml file
    ctClass.getDeclaredMethod("getBeansXml").instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
            // If the found beans.xml has no URL, it is located again from the first argument's
            // container, type and id before a monitor is created for it.
            if ("scanForBeansXml".equals(m.getMethodName())) {
                m.replace(
                    "{"
                    + "  $_ = $proceed($$);"
                    + "  if ($_ != null) {"
                    + "    java.net.URL url = $_.getUrl();"
                    + "    if (url == null)"
                    + "      url = LibertyScanningUtils.scanForBeansXml($1.getContainer(), $1.getType(), $1.getId());"
                    + "    this._beansXmlMonitor.createMonitoredResources(url);"
                    + "  }"
                    + "}"
                );

            } else if ("getBeansXml".equals(m.getMethodName())) {
                // Same wrapping for the getBeansXml call: a non-null result has its URL monitored.
                m.replace(
                    "{"
                    + "  $_ = $proceed($$);"
                    + "  if ($_ != null) {"
                    + "    java.net.URL url = $_.getURL();"
                    + "    this._beansXmlMonitor.createMonitoredResources(url);"
                    + "  }"
                    + "}"
                );
            }  else if ("getBeansXmlResourceURL".equals(m.getMethodName())) {
                    // Here the call already returns the URL, so a non-null result is monitored
                    // directly.
                    m.replace(
                        "{"
                        + "  $_ = $proceed($$);"
                        + "  if ($_ != null) {"
                        + "    this._beansXmlMonitor.createMonitoredResources($_);"
                        + "  }"
                        + "}"
                    );
            }
        }
    });

    // Runs last because the added methods refer to the fields and the _scan method created above.
    implementJrBeanDeploymentArchive(cp, ctClass);
  }

  private void skipJaxrsInjectionPointsIfNoCDI(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    // The rewrite below relies on the archive field, which this layout lacks.
    if (isWlpBeta201510(ctClass)) {
      return;
    }

    CtMethod createTargetsEE = ctClass.getDeclaredMethod("createInjectionTargetsForJEEComponentClasses");
    // Declared as method locals so that the code inserted at the start and the replaced calls can
    // share them.
    createTargetsEE.addLocalVariable("jaxrsClasses", cp.get("java.util.Set"));
    createTargetsEE.addLocalVariable("isReallyCdi", cp.get("boolean"));
    createTargetsEE.insertBefore(
           "isReallyCdi = hasBeans();"

        // descendants may be in beans.xml mode, even if JAX-RS/RESTful components are in the root (e.g. "war" mode)
        + "for (Iterator it = getDescendantBdas().iterator(); it.hasNext(); ) {"
        + "  isReallyCdi |= ((WebSphereBeanDeploymentArchive) it.next()).hasBeans();"
        + "}"

        + "jaxrsClasses = archive instanceof JrWlpRescanner"
        + "  ? ((JrWlpRescanner) archive).getJaxrsClasses()"
        + "  : Collections.EMPTY_SET;"
    );

    createTargetsEE.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("createInjectionTargetsForJEEComponentClass".equals(m.getMethodName())) {

          // Skips building a target only when neither this archive nor any descendant has beans
          // and the class is one of the rescanner's JAX-RS classes. For example, with isReallyCdi
          // false and R in jaxrsClasses, the call for R is skipped.
          m.replace("if (isReallyCdi || !jaxrsClasses.contains($1.getName())) {"
                  + "  $_ = $proceed($$);"
                  + "}");
        }
      }
    });

  }


  /**
   * Identifies the layout that has rootContainer but no archive field.
   */
  private boolean isWlpBeta201510(CtClass ctClass) {
    return JavassistUtil.hasDeclaredField(ctClass, "rootContainer")
        && !JavassistUtil.hasDeclaredField(ctClass, "archive");
  }

  private void implementJrBeanDeploymentArchive(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {

    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));

    ctClass.addMethod(
        CtNewMethod.make(
            "public BdaClasspathManager getBdaClasspathManager() {"
            + "  return _bdaclasspathMonitor;}"
        , ctClass));

    // Clears the classpath manager's state once a rescan has been handled.
    ctClass.addMethod(
        CtNewMethod.make(
            "public void rescanFinished() {"
            + "  _bdaclasspathMonitor.reset();}"
        , ctClass));

    ctClass.addMethod(
        CtNewMethod.make(
            "public boolean jrIsRescannable() {"
            + "    return jrIsRescannable;}"
        , ctClass));

    ctClass.addMethod(
        CtNewMethod.make(
            "public boolean isRescanNeeded() {"
            + "  return _bdaclasspathMonitor.isRescanNeeded();}"
        , ctClass));

    ctClass.addMethod(
        CtNewMethod.make(
            "public " + BeansXmlMonitor.class.getName() + " jrGetBeansXmlMonitor() {"
            + "  return this._beansXmlMonitor;}"
        , ctClass));

    // Uses whichever target map this class declares, falling back to jeeInjectionTargets.
    final String injectionTargets = JavassistUtil.hasDeclaredField(ctClass, "injectionTargets")
        ? "injectionTargets"
        : "jeeInjectionTargets";
    // Marks every current injection target for rebuilding, then resets only those scan flags and
    // caches the class declares, so that the checks inside _scan rerun. Finally it calls _scan.
    ctClass.addMethod(
        CtNewMethod.make(
            "public void jrRescan() {"
            + "  refreshableTargets.addAll(" + injectionTargets + ".keySet());  "
            + (JavassistUtil.hasDeclaredField(ctClass, "beanClassNames") ? "this.beanClassNames = null;" : "")
            + "  " + (JavassistUtil.hasDeclaredField(ctClass, "scanned") ? "this.scanned = false;" : "") + "  "
            + (JavassistUtil.hasDeclaredField(ctClass, "ejbEndpointsScanned") ?
                  "this.ejbEndpointsScanned = false;" : "") + "  "
            + (JavassistUtil.hasDeclaredField(ctClass, "endpointsScanned") ? "this.endpointsScanned = false;" : "") + "  "
          + "_scan();"
          + "}"
        , ctClass));

    // Both null and Weld's empty instance map to JrBeansXml.EMPTY_BEANS_XML; any other type that
    // is not a JrBeansXml is logged and gives null.
    ctClass.addMethod(
        CtNewMethod.make(
            "private JrBeansXml toJrBeansXml(BeansXml beansXml) {"
            + "  if (beansXml == BeansXml.EMPTY_BEANS_XML || beansXml == null)"
            + "    return JrBeansXml.EMPTY_BEANS_XML;"
            + "  if (beansXml instanceof JrBeansXml)"
            + "    return (JrBeansXml) beansXml;"
            + "  jrLogger.error(\"beansXml does not implement JrBeansXml, actual type: {}\","
            + " MiscUtil.identityToString(beansXml));"
            + "  return null;}"
        , ctClass));

    // Reuses the previous beans.xml unless its monitor reports a change. In that case the cached
    // field is cleared, so getBeansXml reads the file again and creates a new monitor. The current
    // value then becomes the previous one, so the next call compares against this call's
    // beans.xml.
    ctClass.addMethod(
        CtNewMethod.make(
            "public BeanDeploymentArchiveChanges getChanges() {"
            + "  "
            + " BeansXml beansXml = _previousBeansXml;"
            + "  if (_beansXmlMonitor.isBeansXmlChangedForRescan()) {"
            + "    this.beansXml = null;"
            + "    beansXml = getBeansXml();" // this will cause re-scan beans.xml and recreate its monitor
            + "  }"
            + (JavassistUtil.hasDeclaredMethod(ctClass, "scan")
                ? "  BeanDeploymentArchiveChanges changes = BeanDeploymentArchiveChangedClassFinder.getChanges("
                     + "this, beanClasses.values(),"
                     + " _namesOfSeenClasses, toJrBeansXml(beansXml), toJrBeansXml(_previousBeansXml));"
                : "  BeanDeploymentArchiveChanges changes = BeanDeploymentArchiveChangedClassFinder.getChanges("
                    + "this, beanClasses,"
                    + " _namesOfSeenClasses, toJrBeansXml(beansXml), toJrBeansXml(_previousBeansXml));"
            )
            + "  _previousBeansXml = beansXml;"
            + "  return changes;}"
        , ctClass));

    // remove returns true only once per marked key, so each target is rebuilt once per rescan
    // before the original lookup runs.
    ctClass.getDeclaredMethod("getJEEComponentInjectionTarget").insertBefore(
          "if (refreshableTargets.remove($1)) {"
        + "  createJEEComponentInjectionTarget($1);"
        + "}"
    );
  }

}
