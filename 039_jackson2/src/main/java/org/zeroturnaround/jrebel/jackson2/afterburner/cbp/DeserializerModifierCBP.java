/*
 * For Afterburner before 2.6, rewrites DeserializerModifier so that the generators it creates know
 * whether the bean class has been reloaded. Each instance gets its own AfterBurnerCEL tracker,
 * registered through a weak class-reload listener after construction. updateBuilder asks the
 * tracker about the bean class on entry. It then passes the answer to every
 * PropertyMutatorCollector or CreatorOptimizer it creates, through setBaseClassChanged.
 */
package org.zeroturnaround.jrebel.jackson2.afterburner.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.jackson2.Jackson2VersionUtil;
import org.zeroturnaround.jrebel.jackson2.afterburner.AfterBurnerCEL;
import org.zeroturnaround.jrebel.jackson2.afterburner.JrAfterBurnerGenerator;

public class DeserializerModifierCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader l, CtClass ctClass) throws Exception {
    // AfterBurner 2.6+ have an instantiator for every single class.
    // Thus, "recreating" of instantiators is not required.
    if (Jackson2VersionUtil.isJackson26OrNewer(cp)) {
      // Nothing is added for 2.6 or newer, so those classes get no tracker field and no listener.
      return;
    }

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.jackson2.afterburner");
    cp.importPackage(WeakUtil.class.getName());

    ctClass.addField(
        CtField.make("private final " + AfterBurnerCEL.class.getName() + " tracker = new " + AfterBurnerCEL.class.getName() + "();", ctClass)
    );

    // Inserted only after leaf constructors, so each instance registers its listener once even
    // when constructors delegate to one another.
    CBPs.process(cp, ctClass)
        .insertAfterLeafCtors("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(tracker));");

    CtMethod updateBuilder = ctClass.getDeclaredMethod("updateBuilder");
    updateBuilder.addLocalVariable("shouldRecreate", cp.get(boolean.class.getName()));
    // $2 is updateBuilder's second argument; its bean class is checked once per call, before any
    // generator is created.
    updateBuilder.insertBefore("shouldRecreate = tracker.shouldRecreateGeneratedClass($2.getBeanClass());");

    updateBuilder.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if ("com.fasterxml.jackson.module.afterburner.deser.PropertyMutatorCollector".equals(e.getClassName()) ||
            "com.fasterxml.jackson.module.afterburner.deser.CreatorOptimizer".equals(e.getClassName())) {

          // The cast relies on the generator classes implementing JrAfterBurnerGenerator, which
          // CreatorOptimizerCBP adds on this same pre-2.6 path.
          e.replace(
              "{" +
                  "  $_ = $proceed($$);" +
                  "  ((" + JrAfterBurnerGenerator.class.getName() + ") $_).setBaseClassChanged(shouldRecreate);" +
                  "  }"
          );
        }
      }
    });
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader l) {
    return CachingPolicy.keyOnClasses(cp,
        "com.fasterxml.jackson.module.afterburner.util.ClassName"
    );
  }
}
