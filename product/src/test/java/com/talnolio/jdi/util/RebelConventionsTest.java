package com.talnolio.jdi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RebelConventionsTest {

  @Test
  void generatedClassesStandForTheirOriginal() {
    assertEquals("a.Foo", RebelConventions.originalClassName("a.Foo$$M$12"));
    assertEquals("a.Foo$Inner", RebelConventions.originalClassName("a.Foo$Inner$$A$3"));
    assertEquals("a.Foo$1", RebelConventions.originalClassName("a.Foo$1"));
    assertTrue(RebelConventions.isRebelClassName("a.Foo$$I"));
    assertTrue(RebelConventions.isRebelClassName("$$RE$a.Foo"));
    assertFalse(RebelConventions.isRebelClassName("a.Foo$$Lambda$14/0x0000000800c01200"));
    assertFalse(RebelConventions.isRebelClassName("org.zeroturnaround.javarebel.Integration"));
  }

  @Test
  void generatedMethodsStandForTheirOriginal() {
    assertEquals("run", RebelConventions.originalMethodName("run__RS__"));
    assertEquals("<init>", RebelConventions.originalMethodName("__init__"));
    assertEquals("<clinit>", RebelConventions.originalMethodName("__rebel_clinit"));
    assertTrue(RebelConventions.hasThat("a.Foo$$M$1", "calc"));
    assertFalse(RebelConventions.hasThat("a.Foo$$M$1", "run__RS__"));
    assertFalse(RebelConventions.hasThat("a.Foo$$M$1", "<init>"));
    assertFalse(RebelConventions.hasThat("a.Foo", "calc"));
    assertTrue(RebelConventions.isRebelMethodName("__jr_selector__"));
    assertTrue(RebelConventions.isGriffinMemberName("_jr$SID"));
  }
}
