/*
 * Makes the buffer recycler forget cached string encoders when buffers are released. Each
 * SoftReference created in getJsonStringEncoder is recorded in a static set, and releaseBuffers
 * clears every recorded reference after its own work. Classes lacking the _encoderRef field or the
 * releaseBuffers method are left unchanged.
 */
package org.zeroturnaround.jrebel.jackson2.cbp;

import java.lang.ref.SoftReference;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Clears the soft-referenced string encoders when buffers are released.
 */
public class BufferRecyclersCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!JavassistUtil.hasDeclaredField(ctClass, "_encoderRef") || !JavassistUtil.hasDeclaredMethod(ctClass, "releaseBuffers")) {
      return;
    }
    cp.importPackage("java.util");
    cp.importPackage("java.lang.ref");
    
    // Keep track what has been soft referenced
    ctClass.addField(CtField.make("private static final Set __softRefs = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap()));", ctClass));
    
    ctClass.getDeclaredMethod("getJsonStringEncoder").instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if (SoftReference.class.getName().equals(e.getClassName())) {
          // The new reference is still the expression's result; it is recorded in the set only
          // after construction succeeds.
          e.replace("$_ = $proceed($$);"
                  + "__softRefs.add($_);");
        }
      }
    });
    
    // insertAfter code runs only on a normal return. clear() empties each reference, but entries
    // stay in the set until the reference objects themselves are collected.
    ctClass.getDeclaredMethod("releaseBuffers").insertAfter(
      "synchronized (__softRefs) {"
      + "  for (Iterator i = __softRefs.iterator(); i.hasNext(); ) {"
      + "    SoftReference sr = (SoftReference) i.next();"
      + "    sr.clear();"
      + "  }"
      + "}");
  }
}
