/*
 * Pairs JRArrayType with the reference-type wrapper and adds no members.
 */
package com.talnolio.jrebel.idea.di.mirror;

import com.talnolio.jdi.JRArrayType;

public class JrJbArrayType extends JrJbReferenceType<JRArrayType> {

  public JrJbArrayType(JRArrayType delegate) {
    super(delegate);
  }
}
