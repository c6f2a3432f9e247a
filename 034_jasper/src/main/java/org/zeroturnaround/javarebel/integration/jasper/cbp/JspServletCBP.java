/*
 * Makes JspServlet implement JspServletInterface by adding jrGetBundle, which returns its _bundle
 * field. ServletContextWrapperCBP casts the enclosing servlet to this interface, so it relies on
 * this processor having run.
 */
package org.zeroturnaround.javarebel.integration.jasper.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JspServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
    CBPs.process(cp, ctClass)
        .addInterface(JspServletInterface.class.getName())
        .addMethod("public Object jrGetBundle() {" +
            "  return _bundle;}");
  }

}
