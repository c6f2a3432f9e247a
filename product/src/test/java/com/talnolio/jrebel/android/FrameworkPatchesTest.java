package com.talnolio.jrebel.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/** The service's patches of framework classes, on class files as the app's build gives them. */
class FrameworkPatchesTest {

  public static class Catcher {
    static void work__RS__() {
      throw new IllegalStateException("in a versioned method");
    }

    public static Throwable run() {
      try {
        work__RS__();
        return null;
      } catch (IllegalStateException e) {
        return e;
      }
    }
  }

  static byte[] transform(byte[] bytes, Function<ClassVisitor, ClassVisitor> patch) {
    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    new ClassReader(bytes).accept(patch.apply(writer), ClassReader.SKIP_FRAMES);
    return writer.toByteArray();
  }

  /** A class of the given name and super class with one empty method of the given name and descriptor. */
  static byte[] app(String name, String superName, String method, String desc) {
    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    writer.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC, name, null, superName, null);
    MethodVisitor mv = writer.visitMethod(Opcodes.ACC_PUBLIC, method, desc, null, null);
    mv.visitCode();
    mv.visitInsn(Opcodes.RETURN);
    mv.visitMaxs(0, 0);
    mv.visitEnd();
    writer.visitEnd();
    return writer.toByteArray();
  }

  static AbstractInsnNode firstInsn(byte[] bytes, String method) {
    ClassNode node = new ClassNode();
    new ClassReader(bytes).accept(node, 0);
    for (Object o : node.methods) {
      MethodNode m = (MethodNode) o;
      if (m.name.equals(method)) {
        return m.instructions.getFirst();
      }
    }
    throw new AssertionError("no " + method);
  }

  @Test
  void catchBlocksSeeTheAppsOwnNamesAndPatchedFrameworkMethodsCallTheRuntime() throws Exception {
    byte[] original;
    try (InputStream in = Catcher.class.getResourceAsStream("FrameworkPatchesTest$Catcher.class")) {
      original = in.readAllBytes();
    }
    original[6] = 0; // as dx takes them: Java 6 class files, the stack map frames left out
    original[7] = 50;
    byte[] patched = transform(original, StackTraceFilterAdapter::new);
    Class<?> catcher = new ClassLoader(getClass().getClassLoader()) {
      Class<?> define() {
        return defineClass(Catcher.class.getName(), patched, 0, patched.length);
      }
    }.define();
    Throwable caught = (Throwable) catcher.getMethod("run").invoke(null);
    assertEquals("work", caught.getStackTrace()[0].getMethodName());
    assertEquals("work__RS__", Catcher.run().getStackTrace()[0].getMethodName());

    byte[] cache = transform(app("com/activeandroid/Cache", "java/lang/Object", "dispose", "()V"), ActiveAndroidPatcher::new);
    assertEquals("cacheDisposed", ((MethodInsnNode) firstInsn(cache, "dispose")).name);
    byte[] other = transform(app("com/example/Cache", "java/lang/Object", "dispose", "()V"), ActiveAndroidPatcher::new);
    assertEquals(Opcodes.RETURN, firstInsn(other, "dispose").getOpcode());

    byte[] activity = transform(app("com/example/Main", "android/app/Activity", "onCreate", "()V"), MethodBodyVisitor::new);
    AbstractInsnNode attach = firstInsn(activity, "attachBaseContext").getNext();
    assertTrue(attach instanceof TypeInsnNode && ((TypeInsnNode) attach).desc.endsWith("/JRebelContext"));

    // a fragment's onViewCreated calls the runtime first; one is added where the fragment has none
    String viewCreated = "(Landroid/view/View;Landroid/os/Bundle;)V";
    byte[] fragment = transform(app("com/example/Page", "android/app/Fragment", "onViewCreated", viewCreated),
        cv -> new FragmentViewCreatedPatcher(cv, null));
    assertEquals("com/talnolio/jrebel/android/agent/RemoveStaleStateBeforeRestore",
        ((MethodInsnNode) firstInsn(fragment, "onViewCreated").getNext().getNext()).owner);
    byte[] added = transform(app("com/example/Page", "android/support/v4/app/Fragment", "onResume", "()V"),
        cv -> new FragmentViewCreatedPatcher(cv, null));
    assertEquals("com/talnolio/jrebel/android/agent/RemoveStaleStateBeforeRestore",
        ((MethodInsnNode) firstInsn(added, "onViewCreated").getNext().getNext()).owner);

    // an application on MultiDexApplication extends Application
    byte[] application = transform(app("com/example/App", "android/support/multidex/MultiDexApplication", "onCreate", "()V"),
        MultiDexApplicationRewriter::new);
    ClassNode node = new ClassNode();
    new ClassReader(application).accept(node, 0);
    assertEquals("android/app/Application", node.superName);
  }
}
