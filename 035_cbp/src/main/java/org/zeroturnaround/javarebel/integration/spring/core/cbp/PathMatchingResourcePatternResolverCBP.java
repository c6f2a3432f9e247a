/*
 * Instruments Spring's resource pattern resolver with Javassist edits that process applies in a
 * fixed order. Class-path scanning is filtered through a scan helper. Jar scanning and non-file
 * VFS matching are skipped while a scan is marked active. Scanned directories are registered,
 * directory listings and class-loader resource lookups are cached, and class-path root resources
 * are wrapped with the requested path. Several steps edit the same methods, so each later edit
 * works on code an earlier step already changed. Most steps skip quietly when the method they
 * target is not declared.
 */
package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.springframework.core.JrSingleClassScanUtil;
import org.springframework.core.annotation.JrScannerManager;
import org.springframework.core.io.Resource;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.ResourceWrapper;
import org.zeroturnaround.javarebel.support.ScanHelper;

/**
 * Instruments Spring's jar and directory scanning: filters and caches
 * scanned resources and registers the scanned directories.
 */
public class PathMatchingResourcePatternResolverCBP extends
    CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl,
      CtClass ctClass) throws Exception {

    // These pool imports let the injected source strings use short names such as Collections,
    // Logger, JrScannerManager and PathMatchingResourcePatternResolverUtil.
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.core.annotation");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.core");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.core");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    processClassPathScanning(cp, ctClass);
    disableJarScanning(cp, ctClass);
    registerScannedDirs(ctClass);
    // addCaching runs after registerScannedDirs, so the _retrieveMatchingFiles copy it makes
    // already contains the inserted scannedDir registration, and that registration then runs only
    // when canHave() lets the scan through.
    addCaching(ctClass);
    wrapForORM(cp, ctClass);
  }

  /**
   * Wraps the resources found for class path roots, passing along
   * the path that was requested.
   * 
   * @see ResourceWrapper
   */
  private void wrapForORM(ClassPool cp, CtClass ctClass) throws Exception {
    // Only one method is edited: doFindAllClassPathResources when declared, otherwise
    // findAllClassPathResources.
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "doFindAllClassPathResources");
    if (m == null) m = JavassistUtil.getDeclaredMethod(ctClass, "findAllClassPathResources");

    m.addLocalVariable("__path", cp.get(String.class.getName()));
    // __path starts as the method's first argument, so a wrap call has a path even before any
    // getResources call has updated it.
    m.insertBefore("__path = $1;");
    m.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Each converted class-loader URL is wrapped together with the class loader and the
        // current __path.
        if ("convertClassLoaderURL".equals(m.getMethodName())) {
          m.replace("$_ = (Resource)"
              + ResourceWrapper.class.getName()
              + ".wrap(Resource.class, $proceed($$), getClassLoader(), __path);");
        } else if ("getResources".equals(m.getMethodName())
            || "getSystemResources".equals(m.getMethodName())) {
          // A getResources or getSystemResources call first sets __path to the name it is passed,
          // so each wrapped resource carries the name of the latest lookup.
          m.replace("__path = $1;$_ = $proceed($$);");
        }
      }
    });

  }

  private void processClassPathScanning(ClassPool cp, CtClass ctClass)
      throws Exception {

    // When resolveRootDirResource is not declared, the root resource is taken from the
    // isJarResource argument instead.
    boolean hasResolveMethod = JavassistUtil.hasDeclaredMethod(ctClass,
        "resolveRootDirResource");

    try {
      CtMethod m = ctClass.getDeclaredMethod("findPathMatchingResources");
      m.addLocalVariable("_rootDirPath", cp.get(String.class.getName()));
      m.addLocalVariable("_rootResource", cp.get(Resource.class.getName()));
      m.addLocalVariable("_scanHelper", cp.get(ScanHelper.class.getName()));
      // The added locals are set to null at entry because bytecode-added locals start unassigned,
      // and the later edits read them; filter can still receive nulls if the recording calls never
      // ran.
      m.insertBefore("_rootDirPath = null;_rootResource = null;_scanHelper = null;");

      m.instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getResources".equals(m.getMethodName())) {
            // After the root getResources call, the root directory path is derived from the same
            // argument and a ScanHelper is fetched for that path and the class loader.
            m.replace("$_ = $proceed($$);_rootDirPath = PathMatchingResourcePatternResolverUtil.getRootDirPath($1);_scanHelper = "
                + JrSingleClassScanUtil.class.getName()
                + ".getScanHelper(getClassLoader(), _rootDirPath);");
          } else if ("findMatchingResources".equals(m.getMethodName())) {
            // findMatchingResources takes either a URL or a Resource first, so the URL is taken
            // either as $1 directly or as $1.getURL(); for example, a signature starting
            // "(Ljava/net/URL;" uses $1.
            String urlSource = m.getSignature().startsWith("(Ljava/net/URL;") ? "$1"
                : "$1.getURL()";
            m.replace("$_ = $proceed($$);java.net.URL url = "
                + urlSource
                + ";"
                + JrScannerManager.class.getName()
                + ".scannedDirUrl(url);");
          } else if ("resolveRootDirResource".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);_rootResource = $_;");
          } else if (!hasResolveMethod
              && "isJarResource".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);_rootResource = $1;");
          } else if ("addAll".equals(m.getMethodName())) {
            // Each addAll call receives the filtered collection rather than the original, using
            // the helper, root resource and root path recorded earlier in the same invocation.
            m.replace("$_ = $proceed(PathMatchingResourcePatternResolverUtil.filter(_scanHelper, _rootResource, _rootDirPath, $1));");
          }
        }

        @Override
        public void edit(NewExpr e) throws CannotCompileException {
          // Any construction whose class name ends in UrlResource also updates _rootResource.
          if (e.getClassName().endsWith("UrlResource")) {
            e.replace("$_ = $proceed($$);_rootResource = $_;");
          }
        }
      });

    } catch (NotFoundException e) {}
  }

  private void disableJarScanning(ClassPool cp, CtClass ctClass)
      throws Exception {

    cp.importPackage("java.util");

    try {
      CtMethod doFindPathMatchingJarResources = ctClass.getDeclaredMethod("doFindPathMatchingJarResources");
      // While JrScannerManager.isScanning() is true, the jar method returns an empty set before
      // doing any work, and logs the second argument as the pattern skipped in the first.
      doFindPathMatchingJarResources.insertBefore("if (JrScannerManager.isScanning()) {"
          + "  Logger log = LoggerFactory.getInstance().productPrefix(\"Spring\");"
          + "  if (log.isEnabled())"
          + "    log.log(\"Skipping annotation scan for '\" + $2 + \"' in \" + $1);"
          + "  return Collections.EMPTY_SET;" + "}");
    } catch (NotFoundException nfe) {}

    // test hack: jar files provided by the JDK are marked as new so that they get closed
    if (ConfigurationFactory.getInstance().getBoolean(
        "rebel.enable_test_hacks")) {
      try {
        // This edit requires a newJarFile field; if the field is missing, the NotFoundException is
        // only logged at info level.
        ctClass.getDeclaredField("newJarFile");
        CtMethod m = ctClass.getDeclaredMethod("doFindPathMatchingJarResources");
        m.instrument(new ExprEditor() {

          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            if ("getJarFile".equals(m.getMethodName())) {
              // The check uses the package of the returned object's runtime class.
              m.replace("$_ = $proceed($$);"
                  + "String p = $_.getClass().getPackage().getName();"
                  + "if (p.startsWith(\"java.\") || p.startsWith(\"sun.net.\")) {"
                  + "  newJarFile = true;" + "}");
            }
          }
        });
      } catch (NotFoundException nfe) {
        LoggerFactory.getInstance().productPrefix("Spring").info(
            "hack close skipped: " + nfe.getMessage());
      } catch (Exception e) {
        LoggerFactory.getInstance().productPrefix("Spring").info(
            "hack close failed: " + e.getMessage(), e);
      }
    }

    // Skips VFS resource matching of non-file URLs while scanning

    try {
      cp.importPackage("org.zeroturnaround.javarebel.support");
      // Only findMatchingResources calls on the VfsResourceMatchingDelegate nested class are
      // replaced. result stays null unless the skip applies, so $proceed runs for file URLs or
      // whenever no scan is active.
      ctClass.getDeclaredMethod("findPathMatchingResources").instrument(
          new ExprEditor() {

            @Override
            public void edit(MethodCall m) throws CannotCompileException {
              if ("findMatchingResources".equals(m.getMethodName())
                  && "org.springframework.core.io.support.PathMatchingResourcePatternResolver$VfsResourceMatchingDelegate".equals(m.getClassName())) {
                String urlSource = m.getSignature().startsWith("(Ljava/net/URL;") ? "$1"
                    : "$1.getURL()";
                m.replace("Collection result = null;"
                    + "if (JrScannerManager.isScanning() && !ResourceUtils.isFileURL("
                    + urlSource + ")) {"
                    + "  Logger log = LoggerFactory.getInstance().productPrefix(\"Spring\");"
                    + "  if (log.isEnabled())"
                    + "    log.log(\"Skipping annotation scan for '\" + $2 + \"' in \" + $1);"
                    + "  result = Collections.EMPTY_SET;"
                    + "}"
                    + "if (result == null) {"
                    + "  result = $proceed($$);"
                    + "}"
                    + "$_ = result;");
              }
            }
          });
    } catch (NotFoundException e) {}

  }

  private void addCaching(CtClass ctClass) throws Exception {
    // The original body moves to _retrieveMatchingFiles. The wrapper returns an empty set when
    // canHave() is false, and exitScanDirectory runs in finally, so enter and exit stay paired on
    // an early return or an exception.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "retrieveMatchingFiles")) {
      CtMethod m = ctClass.getDeclaredMethod("retrieveMatchingFiles");
      CtMethod copy = CtNewMethod.copy(m, "_retrieveMatchingFiles", ctClass,
          null);
      ctClass.addMethod(copy);
      m.setBody("{"
          + "  "
          + JrSingleClassScanUtil.class.getName()
          + ".enterScanDirectory($1);"
          + "  try {"
          + "    if (!"
          + JrSingleClassScanUtil.class.getName()
          + ".canHave())"
          + "      return Collections.EMPTY_SET;"
          + "    return _retrieveMatchingFiles($1, $2);"
          + "  }"
          + "  finally {"
          + "    "
          + JrSingleClassScanUtil.class.getName()
          + ".exitScanDirectory();"
          + "  }" + "}");
    }

    if (JavassistUtil.hasDeclaredMethod(ctClass, "doRetrieveMatchingFiles")) {
      CtMethod m = ctClass.getDeclaredMethod("doRetrieveMatchingFiles");
      m.instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Every listFiles result inside doRetrieveMatchingFiles is handed to addScanned.
          if ("listFiles".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);"
                + JrSingleClassScanUtil.class.getName()
                + ".addScanned($_);");
          }
        }
      });
    }

    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass,
        "doFindAllClassPathResources");

    if (m == null) m = JavassistUtil.getDeclaredMethod(ctClass,
        "findAllClassPathResources");

    m.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getResources".equals(m.getMethodName())) {
          // The lookup is cached by receiver ($0) and name ($1). On a miss, the real call runs and
          // its enumeration passes through cacheResourceURLs, whose return value becomes the
          // result.
          m.replace("Enumeration result = "
              + JrSingleClassScanUtil.class.getName()
              + ".getCachedResourceURLs($0, $1);"
              + "if (result == null) {"
              + "  result = "
              + JrSingleClassScanUtil.class.getName()
              + ".cacheResourceURLs($0, $1, $proceed($$));"
              + "}"
              + "$_ = result;");
        }
      }
    });
  }

  private void registerScannedDirs(CtClass ctClass) throws Exception {
    if (JavassistUtil.hasDeclaredMethod(ctClass, "retrieveMatchingFiles")) {
      CtMethod method = ctClass.getDeclaredMethod("retrieveMatchingFiles");
      // insertAfter code runs only on a normal return, and it registers the root only when it
      // exists, is a directory and is readable.
      method.insertAfter("if ($1.exists() && $1.isDirectory() && $1.canRead()) {"
          + "  JrScannerManager.scannedDir($1);" + "}");
    } else if (JavassistUtil.hasDeclaredMethod(ctClass,
        "doFindPathMatchingFileResources")) {
      CtMethod method = ctClass.getDeclaredMethod("doFindPathMatchingFileResources");
      method.instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Each walk call registers its start path before the walk runs.
          if ("walk".equals(m.getMethodName())) {
            m.replace("JrScannerManager.scannedPath($1);" + "$_ = $proceed($$);");
          }
        }
      });
    }
  }

}
