/*
 * Name fragments, special method names and step codes shared by the debugger support code.
 */
package com.talnolio.jdi.util;

public interface RebelConstants {
  /**
   * Names the JVM gives to constructors and static initializers.
   */
  public static final String CONSTRUCTOR_NAME = "<init>";
  public static final String STATIC_INITIALIZER_NAME = "<clinit>";

  public static final String VERSIONED_NAME_INSERT = "$$M$";
  public static final String ACCESSOR_NAME_INSERT = "$$A$";
  public static final String ACCESSOR_INTERFACE_NAME_SUFFIX = "$$I";
  public static final String RETRANSFORM_MARKER_NAME_PREFIX = "$$RE$";

  public static final String VERSIONED_STATIC_METHOD_SUFFIX = "__RS__";

  public static final String INIT_METHOD_NAME = "__init__";
  public static final String ANDROID_INIT_METHOD_NAME = "__jr_body_helper__";
  public static final String CLASS_REINIT_METHOD_NAME = "__rebel_clinit";
  public static final String GRIFFIN_FIELD_INIT_NAME = "_jr$$iniF";
  public static final String GRIFFIN_MEMBER_PREFIX = "_jr$";

  /**
   * The five step constants are consecutive, so a value v is one of them exactly when
   * LINE_STEP_MIN <= v <= LINE_STEP_MAX.
   */
  public static final int LINE_STEP_INTO = 65531;
  public static final int LINE_STEP_OVER = 65532;
  public static final int LINE_STEP_OUT = 65533;
  public static final int LINE_STEP_INTO_SAME_TYPE = 65534;
  public static final int LINE_STEP_OUT2 = 65535;
  public static final int LINE_STEP_MIN = LINE_STEP_INTO;
  public static final int LINE_STEP_MAX = LINE_STEP_OUT2;

}
