/*
 * Collects the elements of one annotation array value as ASM walks them, turning each element into
 * a Value and storing the list under the given name in the owning AnnotationInfo. Each callback
 * first forwards to the wrapped visitor, then records its own Value. Nested annotations get a
 * fresh AnnotationInfo that a child visitor fills in later. Arrays nested inside the array are
 * rejected. visitEnd must come after every element, because only then is the list written out.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.Value;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.ValueFactory;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.AnnotationVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationValueCollector extends AnnotationVisitor {

  private static final Logger log = LoggerFactory.getLogger(AnnotationValueCollector.class);

  /**
   * Elements in the order ASM reports them, which is their order in the array.
   */
  private final List<Value> values = new ArrayList<Value>();
  private final AnnotationInfo info;
  private final String name;

  public AnnotationValueCollector(int api, AnnotationVisitor av, AnnotationInfo info, String name) {
    super(api, av);
    this.info = info;
    this.name = name;
  }

  @Override
  public void visit(String name, Object value) {
    super.visit(name, value);
    log.trace("visit {}={}", name, value);
    // Handles plain constants such as primitives, strings and type values; enums and annotations
    // arrive through their own callbacks.
    values.add(AnnotationValueVisitor.fromObject(value));
  }

  @Override
  public void visitEnum(String name, String desc, String value) {
    super.visitEnum(name, desc, value);
    log.trace("visitEnum {} {}={}", name, desc, value);
    values.add(ValueFactory.newEnum(desc, value));
  }

  @Override
  public AnnotationVisitor visitAnnotation(String name, String desc) {
    AnnotationVisitor av = super.visitAnnotation(name, desc);
    AnnotationInfo info = AnnotationInfo.newInfo(desc);
    // The placeholder is added before its members are visited so it keeps its array position; the
    // returned visitor fills the same info later.
    values.add(ValueFactory.newAnnotation(info));
    log.trace("visitAnnotation {} {}", name, desc);

    return new AnnotationValueVisitor(api, av, info);
  }

  @Override
  public AnnotationVisitor visitArray(String name) {
    throw new UnsupportedOperationException("Only 1-dimensional arrays are supported.");
  }

  @Override
  public void visitEnd() {
    super.visitEnd();
    // An empty array still produces an array value, built from the empty list.
    info.setValue(name, ValueFactory.newArray(values));
    log.trace("visitEnd");
  }
}
