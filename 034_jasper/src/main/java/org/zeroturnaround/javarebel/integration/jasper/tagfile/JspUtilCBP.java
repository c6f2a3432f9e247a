/*
 * Patches Jasper's getInputStream for tag files so that ExplodedTagLibraryUtil can supply the
 * stream before the normal lookup runs. It first targets the three-argument signature that takes a
 * path, a Jar and the compilation context, choosing whichever Jar type the class pool has. If that
 * method is absent, it instruments getInputStream by name instead.
 */
package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JspUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public JspUtilCBP() {
    super();
  }

  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("java.io");

    try {
      String[] params = new String[] {
          "java.lang.String",
          "org.apache.tomcat.util.scan.Jar",
          "org.apache.jasper.JspCompilationContext"
      };
      // Prefers org.apache.tomcat.Jar over org.apache.tomcat.util.scan.Jar whenever it is on the
      // class pool.
      if (JavassistUtil.hasClass(cp, "org.apache.tomcat.Jar")) {
        params[1] = "org.apache.tomcat.Jar";
      }
      CtMethod getInputStream = ctClass.getDeclaredMethod("getInputStream", cp.get(params));
      // Matches the original return type: a method returning BufferedInputStream gets the stream
      // wrapped with JSP_INPUT_STREAM_BUFFER_SIZE, otherwise the raw stream is returned.
      String returnStatement = getInputStream.getReturnType().getSimpleName().equals("BufferedInputStream") ?
          "new BufferedInputStream(in, JSP_INPUT_STREAM_BUFFER_SIZE);" : "in;";

      // With a null Jar the injected code does nothing; a null stream from the utility also falls
      // through to the original body.
      getInputStream.insertBefore("{" +
          "  if ($2 != null) {" +
          "    InputStream in = " + ExplodedTagLibraryUtil.class.getName() + ".getInstance($3.getServletContext())" +
          ".getInputStream($2.getJarFileURL(), $1);" +
          "    if (in != null)" +
          "      return " + returnStatement +
          "  }" +
          "}");

    } catch (NotFoundException e) { // no method with the Jar-based signature
      // In this branch the second argument is passed as is, rather than as its jar file URL, and
      // the stream is returned unwrapped.
      ctClass.getDeclaredMethod("getInputStream").insertBefore("{" +
          "  InputStream in = " + ExplodedTagLibraryUtil.class.getName() + ".getInstance($3.getServletContext())" +
          ".getInputStream($2, $1);" +
          "  if (in != null)" +
          "    return in;" +
          "}");
    }
  }

  /**
   * Cached bytecode is keyed on whether org.apache.tomcat.Jar can be found, because that presence
   * decides which signature was patched.
   */
  protected CachingPolicy getCachingPolicy(final ClassPool cp, final ClassLoader cl) {
    return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.keyOnClasses(cp, new String[] {
        "org.apache.tomcat.Jar" });
  }

}
