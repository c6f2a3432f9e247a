package org.zeroturnaround.javarebel.integration.util;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;

class JavassistUtilTest {

  @Test
  void getDeclaredMethodIsNullForAnAbsentMethod() throws Exception {
    CtClass string = ClassPool.getDefault().get(String.class.getName());
    assertNull(JavassistUtil.getDeclaredMethod(string, "noSuchMethod"));
    assertNull(JavassistUtil.getDeclaredMethod(string, "indexOf", new Class[] { Thread.class }));
    assertNotNull(JavassistUtil.getDeclaredMethod(string, "indexOf", new Class[] { String.class }));
  }
}
