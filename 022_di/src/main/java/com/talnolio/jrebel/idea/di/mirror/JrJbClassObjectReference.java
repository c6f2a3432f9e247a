/*
 * Wraps a JRClassObjectReference with the object-reference methods and adds no members.
 */
package com.talnolio.jrebel.idea.di.mirror;

import com.talnolio.jdi.JRClassObjectReference;

public class JrJbClassObjectReference extends JrJbObjectReference<JRClassObjectReference>{

  public JrJbClassObjectReference(JRClassObjectReference delegate) {
    super(delegate);
  }
}
