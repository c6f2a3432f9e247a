/*
 * Adds the same rebel.xml resource lookup to the servlet context wrapper nested inside JspServlet.
 * The wrapper has no bundle field of its own. Its injected constructor code therefore reads the
 * bundle through the enclosing servlet, which JspServletCBP made implement JspServletInterface.
 * getResource then checks the rebel sources before its own logic.
 */
package org.zeroturnaround.javarebel.integration.jasper.cbp;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.jasper.RebelResourceLookup;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class ServletContextWrapperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(URL.class.getName());
    cp.importPackage(RebelResourceLookup.class.getName());
    cp.importPackage(ReflectionUtil.class.getName());
    // Imported so the injected source can name Bundle in the cast below.
    cp.importPackage("org.osgi.framework.Bundle");

    CtField jrLookupField = CtField.make("private final RebelResourceLookup jrLookup;", ctClass);
    ctClass.addField(jrLookupField);

    // this$0 is the enclosing JspServlet instance of this inner class; the cast fails unless
    // JspServletCBP has processed that class.
    String lookupBundle = ""
        + JspServletInterface.class.getName() + " jrJspServlet = (" + JspServletInterface.class.getName() + ") this$0;"
        + "Bundle jrBundle = (Bundle) jrJspServlet.jrGetBundle();";
    // The injected code is appended to the leaf constructors, so the enclosing instance is
    // available when the bundle is read.
    CBPs.process(cp, ctClass)
        .insertAfterLeafCtors(lookupBundle + "jrLookup = new RebelResourceLookup(" +
            "jrBundle.getResources(" +
            "RebelXmlIntegrationFactory.getInstance().getRebelResourceName()" +
            "));");
    // Same two-step check as in the invocation handler: first the path as given, then under
    // /META-INF/resources, and only after both miss does the wrapper's own getResource run.
    ctClass.getDeclaredMethod("getResource").insertBefore("" +
        "URL rebel = jrLookup.getResource($1);" +
        "if (rebel != null) {" +
        "  return rebel;" +
        "}" +
        "URL metainfRebel = jrLookup.getResource(\"/META-INF/resources\" + $1);" +
        "if (metainfRebel != null) {" +
        "  return metainfRebel;" +
        "}");
  }

}
