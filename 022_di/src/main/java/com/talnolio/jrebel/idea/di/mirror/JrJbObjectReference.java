/*
 * Base wrapper for object references. It returns the referenced type as a wrapped future, and
 * fetches field values through the delegate either synchronously or on another thread.
 */
package com.talnolio.jrebel.idea.di.mirror;

import com.jetbrains.jdi.ObjectReferenceImpl;
import com.sun.jdi.Field;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Value;
import com.talnolio.jdi.JRObjectReference;
import com.talnolio.jdi.JRWrapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class JrJbObjectReference<T extends JRObjectReference> extends JrJbMirror<T> {

  /**
   * Read once when the class loads. It is false unless the system property equals true, ignoring
   * case.
   */
  private static final boolean useAsync = Boolean.getBoolean("rebel.ide.jbdi.useAsyncCompletableFuture");

  public JrJbObjectReference(T delegate) {
    super(delegate);
  }

  protected ObjectReferenceImpl underlying() {
    return (ObjectReferenceImpl) super.underlying();
  }

  public CompletableFuture<ReferenceType> referenceTypeAsync() {
    return underlying().referenceTypeAsync().thenApply(type ->
      JRWrapper.wrap(delegate().jrVirtualMachine(), type));
  }

  public CompletableFuture<Map<Field, Value>> getValuesAsync(List<? extends Field> theFields) {
    if (useAsync) {
      // supplyAsync without an executor runs on the common ForkJoinPool, and any error completes
      // the future exceptionally.
      return CompletableFuture.supplyAsync(() -> delegate().getValues(theFields));
    }
    // Otherwise the values are fetched on the caller's thread, and errors are thrown directly
    // rather than through the future.
    return CompletableFuture.completedFuture(delegate().getValues(theFields));
  }
}
