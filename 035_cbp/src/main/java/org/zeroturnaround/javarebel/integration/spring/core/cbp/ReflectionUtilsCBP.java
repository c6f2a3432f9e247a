package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.core.ReflectionUtilsCacheClearer;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Spring's ReflectionUtils may cache the results of
 * getDeclaredMethods(..) and getDeclaredFields(..).
 * 
 * <p>We use class initializer trick in order to get hold of 
 * the cache maps and explicitly tell {@link ReflectionUtilsCacheClearer} 
 * which existing cache maps to clear when class changes.
 */
public class ReflectionUtilsCBP extends
    CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl,
      CtClass ctClass) throws Exception {

    // A call is appended only for each cache field that exists; either field may be absent.
    String insert = "";

    try {
      ctClass.getDeclaredField("declaredMethodsCache");
      insert = ReflectionUtilsCacheClearer.class.getName() + ".init(declaredMethodsCache);";
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("Spring").info("declaredMethodsCache does not exist");
    }

    try {
      ctClass.getDeclaredField("declaredFieldsCache");
      insert += ReflectionUtilsCacheClearer.class.getName() + ".init(declaredFieldsCache);";
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("Spring").info("declaredFieldsCache does not exist");
    }

    // If neither field exists, the class initializer is left unchanged.
    if (insert.length() > 0) {
      // Inserted after the original static code, so both cache fields are already assigned when
      // init receives them.
      ctClass.getClassInitializer().insertAfter(insert);
    }

  }

}
