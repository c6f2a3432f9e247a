/*
 * Adds async array access on top of the object-reference wrapper by calling the JetBrains
 * ArrayReferenceImpl behind the delegate's array handler. Values read out are wrapped and values
 * written in are unwrapped.
 */
package com.talnolio.jrebel.idea.di.mirror;

import com.jetbrains.jdi.ArrayReferenceImpl;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.Value;
import com.talnolio.jdi.JRArrayReference;
import com.talnolio.jdi.JRWrapper;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class JrJbArrayReference extends JrJbObjectReference<JRArrayReference> {

  public JrJbArrayReference(JRArrayReference delegate) {
    super(delegate);
  }

  /**
   * Throws ClassCastException if the handler's target is not an ArrayReferenceImpl.
   */
  private ArrayReferenceImpl getProxyArrayTarget() {
    return (ArrayReferenceImpl)delegate().arrayHandler().getTarget();
  }

  public CompletableFuture<Integer> lengthAsync() {
    return getProxyArrayTarget().lengthAsync();
  }

  public CompletableFuture<List<Value>> getValuesAsync(int index,
                                                   int len) {
    // Once the target future completes, the read values pass through JRWrapper.wrapValues for the
    // delegate's JR virtual machine.
    return getProxyArrayTarget().getValuesAsync(index, len).thenApply((values) -> JRWrapper.wrapValues(delegate().jrVirtualMachine(), values));
  }

  public void setValues(int index,
                        List<? extends Value> values,
                        int srcIndex,
                        int length,
                        boolean checkAssignable) throws InvalidTypeException,
    ClassNotLoadedException {
    // The values are unwrapped and then made target-compatible by the array handler before the
    // write. The checked exceptions come from the target call.
    getProxyArrayTarget().setValues(index, delegate().arrayHandler().convertToTargetCompatible(JRWrapper.unwrapValues(values)), srcIndex, length, checkAssignable);
  }
}
