package org.zeroturnaround.javarebel.integration.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;

class CBPsTest {

  public static class Greeter {
    public String greet() {
      return "hello " + name();
    }

    public String name() {
      return "world";
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  void patchedClassImplementsAddedInterfaceAndRunsReplacedCall() throws Exception {
    String name = Greeter.class.getName();
    byte[] bytes;
    try (InputStream in = Greeter.class.getResourceAsStream("CBPsTest$Greeter.class")) {
      bytes = in.readAllBytes();
    }
    bytes = CBPs.implement(Supplier.class).addMethod("public Object get() { return greet(); }").process(getClass().getClassLoader(), name, bytes);
    bytes = new JavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        CBPs.process(cp, ctClass).instrument("greet", CBPs.replaceMethodCall("name", "$_ = \"patched\";"));
      }
    }.process(getClass().getClassLoader(), name, bytes);

    final byte[] patched = bytes;
    ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
      protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
        return n.equals(name) ? defineClass(n, patched, 0, patched.length) : super.loadClass(n, resolve);
      }
    };
    Object greeter = loader.loadClass(name).getDeclaredConstructor().newInstance();
    assertEquals("hello patched", ((Supplier<Object>) greeter).get());
  }
}
