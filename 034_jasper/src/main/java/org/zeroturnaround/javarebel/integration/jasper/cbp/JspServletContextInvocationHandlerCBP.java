/*
 * Adds rebel.xml-based resource lookup to the servlet context invocation handler. Each constructed
 * handler builds a RebelResourceLookup from the rebel.xml resources found in its _bundle.
 * _getResource consults that lookup before running its own logic.
 */
package org.zeroturnaround.javarebel.integration.jasper.cbp;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.jasper.RebelResourceLookup;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JspServletContextInvocationHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(URL.class.getName());
    cp.importPackage(RebelResourceLookup.class.getName());

    // Final field, assigned exactly once by the code injected into the leaf constructors below.
    CtField jrLookupField = CtField.make("private final RebelResourceLookup jrLookup;", ctClass);
    ctClass.addField(jrLookupField);

    CBPs.process(cp, ctClass)
        .insertAfterLeafCtors("jrLookup = new RebelResourceLookup(" +
            "_bundle.getResources(" +
            "RebelXmlIntegrationFactory.getInstance().getRebelResourceName()" +
            "));");
    // Tries the path as given, then with a /META-INF/resources prefix; e.g. "/view.jsp" is checked
    // as "/view.jsp", then as "/META-INF/resources/view.jsp". Only when both miss does the
    // original body run.
    ctClass.getDeclaredMethod("_getResource").insertBefore("" +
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
