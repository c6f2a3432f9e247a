/*
 * Forwards each .class resource only the first time its name appears, drops resources that are not
 * classes, and counts the distinct class names seen.
 */
package com.talnolio.jrebel.android;

import java.util.HashSet;
import java.util.Set;

public final class UniqueClassFilter extends ForwardingVisitor2 {

  private final Set<String> seenClasses = new HashSet<>();

  public UniqueClassFilter(EntryVisitor next) {
    super(next);
  }

  @Override
  public final void accept(Resource r) {
    String name = r.getName();
    if (name.endsWith(".class")) {
      // add returns false for a name already seen, so a second A.class from another archive is
      // dropped.
      if (seenClasses.add(name)) {
        super.accept(r);
      }
    }
  }

  public final int getUniqueClassCount() {
    return seenClasses.size();
  }

}
