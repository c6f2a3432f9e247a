/*
 * Pairs hook method names with JVM-form method descriptors. In the append, print, println, printf
 * and format hooks, the first parameter is a StringBuilder or PrintStream, followed by the
 * parameters of that type's matching instance method. handleToString takes an Object and returns a
 * boolean (Z).
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.reflection;

public interface ReflectionHooks {
  String APPEND_HOOK_NAME = "append";
  String APPEND_HOOK_DESC = "(Ljava/lang/StringBuilder;Ljava/lang/Object;)Ljava/lang/StringBuilder;";
  String TO_STRING_HOOK_NAME = "toString";
  String TO_STRING_HOOK_DESC = "(Ljava/lang/Object;)Ljava/lang/String;";
  String SPECIAL_TOSTRING_HOOK_NAME = "handleToString";
  String SPECIAL_TOSTRING_HOOK_DESC = "(Ljava/lang/Object;)Z";

  String PRINTLN_HOOK_NAME = "println";
  String PRINTLN_HOOK_DESC = "(Ljava/io/PrintStream;Ljava/lang/Object;)V";
  String PRINT_HOOK_NAME = "print";
  String PRINT_HOOK_DESC = "(Ljava/io/PrintStream;Ljava/lang/Object;)V";
  String PRINTF_HOOK_NAME = "printf";
  String PRINTF_HOOK_DESC = "(Ljava/io/PrintStream;Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/PrintStream;";
  /**
   * Shares its name with PRINTF_HOOK_NAME, so the two hooks differ only by descriptor, which adds
   * a leading Locale. FORMAT and FORMAT2 follow the same pattern.
   */
  String PRINTF2_HOOK_NAME = "printf";
  String PRINTF2_HOOK_DESC = "(Ljava/io/PrintStream;Ljava/util/Locale;Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/PrintStream;";
  String FORMAT_HOOK_NAME = "format";
  String FORMAT_HOOK_DESC = "(Ljava/io/PrintStream;Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/PrintStream;";
  String FORMAT2_HOOK_NAME = "format";
  String FORMAT2_HOOK_DESC = "(Ljava/io/PrintStream;Ljava/util/Locale;Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/PrintStream;";
}
