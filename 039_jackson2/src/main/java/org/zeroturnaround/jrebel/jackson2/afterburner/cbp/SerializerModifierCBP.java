/*
 * For Jackson before 2.6, rewrites Afterburner's serializer modifier so that each accessor
 * collector it creates knows whether its bean class changed since the last generation. On 2.6 or
 * newer, process returns without touching the class. Otherwise each modifier instance gets its own
 * AfterBurnerCEL tracker, which is registered as a class-reload listener from the leaf
 * constructors. In findProperties, construction of PropertyAccessorCollector is wrapped so that
 * the new collector, cast to JrAfterBurnerGenerator, receives the tracker's verdict for the
 * collector's first constructor argument.
 */
package org.zeroturnaround.jrebel.jackson2.afterburner.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.jackson2.Jackson2VersionUtil;
import org.zeroturnaround.jrebel.jackson2.afterburner.AfterBurnerCEL;
import org.zeroturnaround.jrebel.jackson2.afterburner.JrAfterBurnerGenerator;

public class SerializerModifierCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    if(Jackson2VersionUtil.isJackson26OrNewer(cp)){
      return;
    }
    
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.jackson2.afterburner");
    cp.importPackage(WeakUtil.class.getName());
    
    // The tracker is per instance and final, so each modifier tracks reloads independently of the
    // others.
    ctClass.addField(
      CtField.make("private final " + AfterBurnerCEL.class.getName() + " tracker = new " + AfterBurnerCEL.class.getName() + "();", ctClass));
    
    // The reload listener is registered as the tracker wrapped by WeakUtil.weakCEL, not the
    // tracker itself.
    CBPs.process(cp, ctClass)
      .insertAfterLeafCtors("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(tracker));");
    
    ctClass.getDeclaredMethod("findProperties")
      .instrument(new ExprEditor() {
        @Override
        public void edit(NewExpr e) throws CannotCompileException {
          // Only PropertyAccessorCollector constructions are rewritten. The flag is set right
          // after construction, before findProperties can use the collector.
          if ("com.fasterxml.jackson.module.afterburner.ser.PropertyAccessorCollector".equals(e.getClassName())) {
             e.replace(
               "{"
                 + "  $_ = $proceed($$);"
                 + "  ((" + JrAfterBurnerGenerator.class.getName() + ") $_).setBaseClassChanged(tracker.shouldRecreateGeneratedClass($1));"
                 + "  }");
          }
        }
      });
  }
  
  @Override
  protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, "com.fasterxml.jackson.module.afterburner.util.ClassName");
  }
}
