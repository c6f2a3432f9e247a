/*
 * Wraps a JRClassLoaderReference with the object-reference methods and adds no members.
 */
package com.talnolio.jrebel.idea.di.mirror;

import com.talnolio.jdi.JRClassLoaderReference;

public class JrJbClassLoaderReference extends JrJbObjectReference<JRClassLoaderReference> {

  public JrJbClassLoaderReference(JRClassLoaderReference delegate) {
    super(delegate);
  }
}
