/*
 * Rewrites the JSP compiler's Java file object lookup so that URLs reporting the file protocol are
 * handled as bundle URLs. Every getProtocol call inside the lookup method keeps its normal result,
 * except that "file" becomes "bundle".
 */
package org.zeroturnaround.javarebel.integration.jasper.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JspJavaFileObjectResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
    // Prefers _getJavaFileObject when it is declared and otherwise uses getJavaFileObject; if
    // neither exists, getDeclaredMethod throws and processing fails.
    CtMethod getJavaFileObject = JavassistUtil.getDeclaredMethod(ctClass, "_getJavaFileObject");
    if (getJavaFileObject == null) {
      getJavaFileObject = ctClass.getDeclaredMethod("getJavaFileObject");
    }
    getJavaFileObject.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Only getProtocol calls are rewritten; all other calls in the method keep their original
        // bytecode.
        if ("getProtocol".equals(m.getMethodName())) {
          m.replace("{" +
              "  $_ = $proceed($$);" +
              "  if(\"file\".equals($_))" +
              "    $_ = \"bundle\";" +
              "}");
        }
      }
    });
  }
}
