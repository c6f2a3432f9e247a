/*
 * Contract for listing application class names through an iterator of strings.
 */
package com.talnolio.jrebel.android.runtime;

import java.util.Iterator;

public interface ClassLoaderIntegration {
  Iterator<String> getAllApplicationClassNames();
}
