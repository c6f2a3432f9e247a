/*
 * Rewrites two ActiveAndroid classes as they pass through an ASM visitor chain. visit records
 * whether the class is ModelInfo or Cache, and visitMethod acts on those flags. The body of
 * ModelInfo's scanForModel is replaced with generated code, and Cache's initialize and dispose are
 * wrapped so that a plugin hook runs before their own code. Every other method goes to the next
 * visitor unchanged.
 */
package com.talnolio.jrebel.android;

import static org.objectweb.asm.Opcodes.*;

import com.talnolio.jrebel.android.runtime.ClassLoaderIntegration;
import com.talnolio.jrebel.android.runtime.IntegrationHolder;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extra ActiveAndroid-specific patches to make it reloadable.
 */
public class ActiveAndroidPatcher extends ClassAdapter {

  private static final Logger log = LoggerFactory.getLogger(ActiveAndroidPatcher.class);

  /**
   * The flags are reset in visit for each class, so visitMethod depends on visit having run first
   * for the current class.
   */
  private boolean isModelInfo = false;

  private boolean isCache = false;

  public ActiveAndroidPatcher(ClassVisitor cw) {
    super(cw);
  }

  /** {@inheritDoc} */
  @Override
  public void visit(int version, int access, String name, String signature, String superName,
      String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);
    isModelInfo = "com/activeandroid/ModelInfo".equals(name);
    isCache = "com/activeandroid/Cache".equals(name);
  }

  /** {@inheritDoc} */
  @Override
  public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
      String[] exceptions) {
    // The match is on the name alone, while the replacement below always uses the (Context)V
    // descriptor and private access.
    if (isModelInfo && "scanForModel".equals(name)) {
      log.debug("Patching {}.generateScanForModel()", "com/activeandroid/ModelInfo");
      // replaces the original body with a scan over all application class names
      MethodVisitor mv;
      // The replacement is written straight to the next visitor and ignores the incoming access,
      // descriptor and exceptions.
      mv = this.cv.visitMethod(ACC_PRIVATE, "scanForModel", "(Landroid/content/Context;)V", null, null);
      mv.visitCode();
      // Locals: 1 is the Context, 2 its package name, 3 its class loader, 4 the iterator of
      // application class names, and 5 a File for each name. The deepest stack is the four values
      // pushed for scanForModelClasses, which is why visitMaxs is (4, 6).
      mv.visitVarInsn(ALOAD, 1);
      mv.visitMethodInsn(INVOKEVIRTUAL, "android/content/Context", "getPackageName", "()Ljava/lang/String;", false);
      mv.visitVarInsn(ASTORE, 2);
      mv.visitVarInsn(ALOAD, 1);
      mv.visitMethodInsn(INVOKEVIRTUAL, "android/content/Context", "getClassLoader", "()Ljava/lang/ClassLoader;", false);
      mv.visitVarInsn(ASTORE, 3);
      mv.visitFieldInsn(GETSTATIC, Type.getInternalName(IntegrationHolder.class), "CLASS_LOADER_INTEGRATION", Type.getDescriptor(ClassLoaderIntegration.class));
      mv.visitMethodInsn(INVOKEINTERFACE, Type.getInternalName(ClassLoaderIntegration.class), "getAllApplicationClassNames", "()Ljava/util/Iterator;", true);
      mv.visitVarInsn(ASTORE, 4);
      // While hasNext is true, wraps the next name in a File and passes it, with the package name
      // and loader, to ModelInfo's scanForModelClasses; an empty iterator returns at once.
      Label l1 = new Label();
      mv.visitLabel(l1);
      mv.visitVarInsn(ALOAD, 4);
      mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Iterator", "hasNext", "()Z", true);
      Label l2 = new Label();
      mv.visitJumpInsn(IFEQ, l2);
      mv.visitTypeInsn(NEW, "java/io/File");
      mv.visitInsn(DUP);
      mv.visitVarInsn(ALOAD, 4);
      mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Iterator", "next", "()Ljava/lang/Object;", true);
      mv.visitTypeInsn(CHECKCAST, "java/lang/String");
      mv.visitMethodInsn(INVOKESPECIAL, "java/io/File", "<init>", "(Ljava/lang/String;)V", false);
      mv.visitVarInsn(ASTORE, 5);
      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, 5);
      mv.visitVarInsn(ALOAD, 2);
      mv.visitVarInsn(ALOAD, 3);
      mv.visitMethodInsn(INVOKESPECIAL, "com/activeandroid/ModelInfo", "scanForModelClasses", "(Ljava/io/File;Ljava/lang/String;Ljava/lang/ClassLoader;)V", false);
      mv.visitJumpInsn(GOTO, l1);
      mv.visitLabel(l2);
      mv.visitInsn(RETURN);
      mv.visitMaxs(4, 6);
      mv.visitEnd();
      // Returning null means no visitor receives the original body, so only the generated method
      // ends up in the class.
      return null;
    }
    else if (isCache && "initialize".equals(name)) {
      log.debug("Cache initialize visited for modification.");
      // The method is still written through super; the adapter only adds code at the start of its
      // body.
      MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
      return new CacheInitializeAdapter(mv);
    }
    else if (isCache && "dispose".equals(name)) {
      log.debug("Cache dispose visited for modification.");
      MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
      return new CacheDisposeAdapter(mv);
    }
    else {
      return super.visitMethod(access, name, descriptor, signature, exceptions);
    }
  }


  /**
   * Adds a call to ActiveAndroidPlugin.cacheInitialized, passing local slot 0, at the start of the
   * wrapped method.
   */
  static final class CacheInitializeAdapter extends MethodAdapter {

    public CacheInitializeAdapter(MethodVisitor mv) {
      super(mv);
    }

    @Override
    public final void visitCode() {
      super.visitCode();
      // Emitted right after visitCode, so it runs before any of the method's own instructions.
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, "com/talnolio/jrebel/android/runtime/plugins/ActiveAndroidPlugin", "cacheInitialized", "(Ljava/lang/Object;)V", false);
    }

  }

  /**
   * Adds a call to the no-argument ActiveAndroidPlugin.cacheDisposed at the start of dispose; it
   * pushes nothing, so the stack is left as the method expects.
   */
  static final class CacheDisposeAdapter extends MethodAdapter {

    public CacheDisposeAdapter(MethodVisitor mv) {
      super(mv);
    }

    @Override
    public final void visitCode() {
      super.visitCode();
      mv.visitMethodInsn(INVOKESTATIC, "com/talnolio/jrebel/android/runtime/plugins/ActiveAndroidPlugin", "cacheDisposed", "()V", false);
    }

  }

}
