package com.talnolio.jrebel.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.android.runtime.classinfo.ClassInfoRegistryClient;
import com.talnolio.jrebel.android.runtime.reload.runtime.RebelClassLoaderUtil;
import com.zt.jrebel.android.service.instrument.util.LookupUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** The instrumenting of an app class and of its changed version, run on the JVM with the device runtime. */
class ClassTransformerTest {
  @TempDir
  Path dir;

  /** The app class compiled as the build gives it to dx: a Java 6 class file. */
  byte[] compile(String declaration, String body) throws Exception {
    String name = declaration.replaceAll(" extends .*", "").replaceAll(".* ", "");
    Path src = Files.createDirectories(dir.resolve("src" + body.hashCode())).resolve(name + ".java");
    Files.writeString(src, "package app; public " + (declaration.contains(" ") ? "" : "class ") + declaration + " { " + body + " }");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", src.getParent().toString(), src.toString()));
    byte[] bytes = Files.readAllBytes(src.getParent().resolve("app/" + name + ".class"));
    bytes[6] = 0;
    bytes[7] = 50;
    return bytes;
  }

  /** The service's class source: the classes instrumented so far, and the platform's classes (read by reflection) as fixed ones. */
  static class PlatformClassSource extends RegistryClassLoader {
    final RuntimeOptions options;

    PlatformClassSource(RuntimeOptions options) {
      super(options.getClassRegistry(), options.getRenameRegistry());
      this.options = options;
    }

    @Override
    protected boolean hasClass(String resourceName) {
      if (!resourceName.startsWith("java/")) {
        return false;
      }
      Class<?> c;
      try {
        c = Class.forName(resourceName.substring(0, resourceName.length() - 6).replace('/', '.'));
      } catch (ClassNotFoundException e) {
        return false;
      }
      ClassInfoData.MemberTable table = new ClassInfoData.MemberTable();
      table.name = resourceName.substring(0, resourceName.length() - 6);
      table.access = c.getModifiers();
      table.superName = c.getSuperclass() == null ? null : c.getSuperclass().getName().replace('.', '/');
      for (Constructor<?> m : c.getDeclaredConstructors()) {
        table.addConstructor(new MethodInfo(table.name, m.getModifiers(), m.getModifiers(), "<init>", Type.getConstructorDescriptor(m), null, options, false));
      }
      for (Method m : c.getDeclaredMethods()) {
        table.addMethod(new MethodInfo(table.name, m.getModifiers(), m.getModifiers(), m.getName(), Type.getMethodDescriptor(m), null, options, false));
      }
      getRegistry().registerClass(this, new ClassInfo(table.build(), table.build()), false, options);
      return true;
    }
  }

  static class AppLoader extends ClassLoader {
    final Map<String, byte[]> classes = new HashMap<>();

    AppLoader() {
      super(ClassTransformerTest.class.getClassLoader());
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
      byte[] bytes = classes.get(name);
      if (bytes == null) {
        throw new ClassNotFoundException(name);
      }
      return defineClass(name, bytes, 0, bytes.length);
    }
  }

  @Test
  void changedMethodBodyTakesEffectThroughTheRuntime() throws Exception {
    String v1 = "int base = 1; public int price() { return base + tax(); } private int tax() { return 1; }"
        + " public static String label(String s) { return s + 1; } public synchronized void reset() { base = 0; } int fee() { return 0; }";
    // the added method calls a changed package-private one, which goes through the class's package selector; the
    // changed body calls an inherited method (Vector's capacity() is 10), which stays with the class as loaded
    String v2 = v1.replace("base + tax()", "base * capacity() + bonus()").replace("s + 1", "s + 2").replace("public int price", "@Deprecated public int price")
        .replace("return 0;", "return 4;") + " int bonus() { return tax() + fee(); }";
    RuntimeOptions options = new RuntimeOptions(new ConstructorCache());
    PlatformClassSource source = new PlatformClassSource(options);
    options.setClassSource(source);

    TransformResult proxy = ClassTransformer.transformReloadable(null, compile("class Shop extends java.util.Vector", v1), source, options, null, false);
    ClassInfo shop = options.getClassRegistry().getClassInfo(options.getClassRegistry().findClassId("app/Shop"));
    TransformResult versioned = ClassTransformer.transformVersioned(compile("class Shop extends java.util.Vector", v2), source, options, shop, null);
    assertEquals("app/Shop$$M$1", shop.getVersionedName());
    assertEquals("java.lang.Deprecated", shop.getCurrent().getAnnotations(shop.getCurrent().findMethod("price", "()I")).get(0).getClassName());
    options.getClassRegistry().registerClassInfo(source, shop, true, null, options);

    AppLoader loader = new AppLoader();
    loader.classes.put("app.Shop", proxy.bytes);
    loader.classes.put("app.Shop$$I", proxy.accessorInterface);
    loader.classes.put("app.Shop$$M$1", versioned.bytes);
    loader.classes.put("app.Shop$$A$1", versioned.accessor);
    Class<?> shopClass = loader.loadClass("app.Shop");
    Object instance = shopClass.getConstructor().newInstance();
    Method price = shopClass.getMethod("price");
    Method label = shopClass.getMethod("label", String.class);
    assertEquals(2, price.invoke(instance));
    assertEquals("v1", label.invoke(null, "v"));
    shopClass.getMethod("reset").invoke(instance);
    assertEquals(1, price.invoke(instance));

    // the class infos reach the device, and the runtime loads the new version's accessor
    RebelClassLoaderUtil.registerRebelClassLoader(loader);
    ClassInfoRegistryClient.getInstance().update(options.getClassRegistry().sharedClassInfoHandler, loader);
    RebelClassLoaderUtil.getRebelRuntime(loader).getClassManager("app.Shop").reloadClass();
    assertEquals(5, price.invoke(instance));
    shopClass.getField("base").set(instance, 3);
    assertEquals(35, price.invoke(instance));
    assertEquals("v2", label.invoke(null, "v"));
  }

  @Test
  void aClassTheFilterExcludesKeepsItsMethodBodies() throws Exception {
    RuntimeOptions options = new RuntimeOptions(new ConstructorCache());
    options.setClassSource(new PlatformClassSource(options));
    String body = "public int price() { return 1; }";
    for (String name : new String[] {"Shop", "Shop$$A$1"}) {
      TransformResult result = ClassTransformer.transformReloadable(null, compile(name, body), options.getClassSource(), options, null, false);
      ClassNode node = new ClassNode();
      new ClassReader(result.bytes).accept(node, 0);
      MethodNode price = (MethodNode) node.methods.stream().filter(m -> ((MethodNode) m).name.equals("price")).findFirst().orElseThrow();
      AbstractInsnNode first = price.instructions.getFirst();
      while (first.getOpcode() < 0) {
        first = first.getNext();
      }
      assertEquals(name.equals("Shop") ? Opcodes.GETSTATIC : Opcodes.ICONST_1, first.getOpcode());
    }
  }

  @Test
  void projectAndLibraryClassesGoToTheirOutputs() throws Exception {
    RuntimeOptions options = new RuntimeOptions(new ConstructorCache());
    options.setClassSource(new PlatformClassSource(options));
    Path app = dir.resolve("out/app");
    Path lib = dir.resolve("out/lib");
    OutputSet outputs = new DualOutputSet(new OutputPair(new DirectoryOutput(app), new DiscardingOutput()),
        new OutputPair(new DirectoryOutput(lib), new DiscardingOutput()));
    ReloadContext3 ctx = new ReloadContext3(options, null, outputs, null);
    AdlerChecksumTracker checksums = new AdlerChecksumTracker(new HashMap<>(), new HashMap<>());

    compile("Shop", "public int price() { return 1; }");
    new DirectoryResources(dir.resolve("src" + "public int price() { return 1; }".hashCode()))
        .forEachResource(new UniqueClassFilter(new ProjectClassTransformer(ctx, checksums, false)));
    assertTrue(Files.exists(app.resolve("app/Shop.class")) && Files.exists(app.resolve("app/Shop$$I.class")));
    assertEquals(1, checksums.getChecksums().size());

    Path libraries = Files.createDirectories(dir.resolve("libraries/com/activeandroid"));
    Files.write(libraries.resolve("Cache.class"), FrameworkPatchesTest.app("com/activeandroid/Cache", "java/lang/Object", "dispose", "()V"));
    new DirectoryResources(dir.resolve("libraries")).forEachResource(new LibraryClassTransformer(ctx, checksums));
    byte[] cache = Files.readAllBytes(lib.resolve("com/activeandroid/Cache.class"));
    assertEquals("cacheDisposed", ((MethodInsnNode) FrameworkPatchesTest.firstInsn(cache, "dispose")).name);
    assertFalse(options.getClassRegistry().findClassId("com/activeandroid/Cache").mutable);
  }

  @Test
  void enumsAndAbstractClassesWithStaticInitializersVerify() throws Exception {
    RuntimeOptions options = new RuntimeOptions(new ConstructorCache());
    PlatformClassSource source = new PlatformClassSource(options);
    options.setClassSource(source);
    AppLoader loader = new AppLoader();
    String[][] classes = {{"Kind", "enum Kind", "A, B; int w() { return ordinal(); } static final int X = 3;"},
        {"Base", "abstract class Base", "abstract int v(); protected int twice() { return v() * 2; } static String s = \"x\";"}};
    for (String[] c : classes) {
      byte[] bytes = compile(c[1], c[2]);
      TransformResult proxy = ClassTransformer.transformReloadable(null, bytes, source, options, null, false);
      ClassInfo info = options.getClassRegistry().getClassInfo(options.getClassRegistry().findClassId("app/" + c[0]));
      TransformResult versioned = ClassTransformer.transformVersioned(bytes, source, options, info, null);
      loader.classes.put("app." + c[0], proxy.bytes);
      loader.classes.put("app." + c[0] + "$$I", proxy.accessorInterface);
      loader.classes.put("app." + c[0] + "$$M$1", versioned.bytes);
      loader.classes.put("app." + c[0] + "$$A$1", versioned.accessor);
    }
    for (String name : loader.classes.keySet()) {
      Class.forName(name, true, loader).getDeclaredMethods();
    }
  }

  /** A class whose class info the registry lacks (here java.lang.Object before it is read) declares no member the lookups know. */
  @Test
  void lookupsOnAClassWithoutClassInfoFindNothing() throws Exception {
    new RuntimeOptions(new ConstructorCache());
    ClassDescriptor object = ClassDescriptor.objectType;
    assertNull(LookupUtil.findField(object, object, "base", "I", false));
    assertNull(LookupUtil.findConstructor(object, object, "()V"));
  }
}
