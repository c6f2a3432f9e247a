/*
 * Holds a non-null annotation value under the attribute name AnnotationDefault and reports its
 * length as the stored offset plus 6.
 */
package com.talnolio.jrebel.android;

public final class AnnotationDefaultAttribute extends Attribute2 {


  /** {@code non-null;} the value */
  public final AnnotationValue value;

  private final int offset;


  public AnnotationDefaultAttribute(AnnotationValue value, int offset) {
    super("AnnotationDefault");

    if (value == null) {
      throw new NullPointerException("value == null");
    }

    this.value = value;
    this.offset = offset;
  }

  @Override
  public final int length() {
    // Example: an offset of 10 gives a length of 16.
    return offset + 6;
  }

}
