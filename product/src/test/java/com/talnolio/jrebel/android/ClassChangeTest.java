package com.talnolio.jrebel.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationInfo;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/** Change kinds between two builds of an app class, as the class records of the reload engine tell them. */
class ClassChangeTest {
  @TempDir
  Path dir;

  byte[] compile(String body) throws Exception {
    Path src = Files.createDirectories(dir.resolve("src" + body.hashCode())).resolve("Shop.java");
    Files.writeString(src, "package app; public class Shop { " + body + " }");
    Path out = src.getParent();
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", out.toString(), src.toString()));
    return Files.readAllBytes(out.resolve("app/Shop.class"));
  }

  static ClassInfoCollector collect(byte[] bytes) {
    ClassInfoCollector collector = new ClassInfoCollector(new ClassInfoData.MemberTable(), new ClassWriter(0), null, true);
    new ClassReader(bytes).accept(collector, 0);
    return collector;
  }

  ClassInfo update(String newBody) throws Exception {
    ClassInfo info = collect(compile("static int count; int price() { return 1; }")).createClassFacade();
    info.update(collect(compile(newBody)).classInfoBuilder.build());
    return info;
  }

  @Test
  void changedBodyAddedMethodAndRemovedStaticField() throws Exception {
    ClassInfo body = update("static int count; int price() { return 2; }");
    assertFalse(body.isChanged());
    assertEquals("app.Shop", body.getCurrent().getName());

    ClassInfo added = update("static int count; int price() { return 1; } int tax() { return 0; }");
    assertFalse(added.structurallyChanged);
    assertNull(added.loadedInfo.findMethod("tax", "()I"));
    assertNotNull(added.getCurrent().findMethod("tax", "()I"));

    ClassInfo removed = update("int price() { return 1; }");
    assertTrue(removed.structurallyChanged);
    assertTrue(removed.isChanged());

    // an annotation a reload adds, with its value, for the device's reflection
    ClassInfo annotated = update("static int count; @Tag(\"v2\") int price() { return 1; }"
        + " @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME) @interface Tag { String value(); }");
    AnnotationInfo tag = annotated.getCurrent().getAnnotations(annotated.getCurrent().findMethod("price", "()I")).get(0);
    assertEquals("app.Shop$Tag", tag.getClassName());
    assertEquals("v2", tag.getValue("value").toString());
  }
}
