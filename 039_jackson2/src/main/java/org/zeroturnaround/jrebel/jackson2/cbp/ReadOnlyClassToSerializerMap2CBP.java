/*
 * Makes the read-only serializer map discard its cached entries when classes reload. The class
 * implements ClassEventListener, and each constructor that calls super registers the instance,
 * wrapped by WeakUtil.weakCEL, when its first argument is non-empty. The _map field layout is
 * tried first, then the _buckets layout. In both cases the field becomes non-final and volatile,
 * and onClassEvent replaces its contents with an empty structure. priority reports PRIORITY_CORE.
 */
package org.zeroturnaround.jrebel.jackson2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ReadOnlyClassToSerializerMap2CBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      if (constructor.callsSuper()) {
        // A map built from an empty source never registers, because onClassEvent would have
        // nothing to drop.
        constructor.insertAfter("if ($1.size() > 0) {"
                + "  ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL($0));"
                + "}");
      }
    }
    
    try {
      // getDeclaredField("_map") is the first call and throws before anything is changed, so
      // falling back to the _buckets variant starts from an unmodified class.
      patchJacksonUpTo25(ctClass);
    } catch(NotFoundException e){
      patchJackson26(ctClass);
    }
    

    ctClass.addMethod(CtNewMethod.make("public int priority() {"
        + "  return ClassEventListener.PRIORITY_CORE;"
        + "}", ctClass));
  }
  
  private void patchJacksonUpTo25(CtClass ctClass) throws NotFoundException, CannotCompileException{
    CtField mapField = ctClass.getDeclaredField("_map");
    // Removing FINAL allows reassignment in onClassEvent; adding VOLATILE makes the new map
    // visible to threads that read the field.
    mapField.setModifiers((mapField.getModifiers() & ~Modifier.FINAL) | Modifier.VOLATILE);

    // An event on a non-empty map swaps in a fresh JsonSerializerMap over an empty HashMap from
    // the same package; an empty map is left as it is.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {"
      + "  if (this._map.size() > 0)"
      + "    this._map = new " + ctClass.getPackageName() + ".JsonSerializerMap(new java.util.HashMap());"
      + "}",
      ctClass));
  }
  
  private void patchJackson26(CtClass ctClass) throws NotFoundException, CannotCompileException{
    CtField mapField = ctClass.getDeclaredField("_buckets");
    mapField.setModifiers((mapField.getModifiers() & ~Modifier.FINAL) | Modifier.VOLATILE);

    // The new array has the same length, _size, with every slot null. For example, a _size of 8
    // gives 8 empty buckets, and _size itself is not changed.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {"
      + "  if (this._size > 0)"
      + "    this._buckets = new " + ctClass.getName() + ".Bucket[_size];"
      + "}",
      ctClass));
  }
}
