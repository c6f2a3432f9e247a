package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.Value;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.ValueFactory;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Type;

/**
 * Reads the values of an annotation, as the class file gives them, into its AnnotationInfo for the device.
 */
public class AnnotationValueVisitor extends AnnotationVisitor {

  private final AnnotationInfo info;

  public AnnotationValueVisitor(int api, AnnotationVisitor av, AnnotationInfo info) {
    super(api, av);
    this.info = info;
  }

  /** A constant of an annotation: a class, a primitive, a string or a primitive array. */
  public static Value fromObject(Object value) {
    return value instanceof Type ? ValueFactory.newType(((Type) value).getClassName()) : ValueFactory.newValue(value);
  }

  @Override
  public void visit(String name, Object value) {
    super.visit(name, value);
    info.setValue(name, fromObject(value));
  }

  @Override
  public void visitEnum(String name, String desc, String value) {
    super.visitEnum(name, desc, value);
    info.setValue(name, ValueFactory.newEnum(desc, value));
  }

  @Override
  public AnnotationVisitor visitAnnotation(String name, String desc) {
    AnnotationInfo nested = AnnotationInfo.newInfo(desc);
    info.setValue(name, ValueFactory.newAnnotation(nested));
    return new AnnotationValueVisitor(api, super.visitAnnotation(name, desc), nested);
  }

  @Override
  public AnnotationVisitor visitArray(String name) {
    return new AnnotationValueCollector(api, super.visitArray(name), info, name);
  }
}
