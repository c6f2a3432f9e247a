/*
 * Wraps a debugger ArrayReference, but sends every element read and write through an ArrayHandler
 * instead of the wrapped reference. Reads come from the handler's target array and are wrapped
 * with JRWrapper, so callers see this layer's Value types. Writes unwrap the incoming values and
 * pass them through the handler's convertToTargetCompatible before they reach the target. Length
 * also comes from the target, so these element methods never consult the array behind
 * underlying().
 */
package com.talnolio.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.Value;
import com.talnolio.jdi.array.ArrayHandler;
import com.talnolio.jdi.util.log.Logger;

import java.util.List;

public class JRArrayReference extends JRObjectReference implements ArrayReference {
  public static Logger log = Logger.getLogger("array");
  /**
   * Supplies the array that is actually read and written, which may differ from the reference
   * given to the superclass.
   */
  private final ArrayHandler proxyArrayHandler;

  public JRArrayReference(JRVirtualMachine virtualMachine, ArrayReference underlying, ArrayHandler arrayHandler) {
    super(virtualMachine, underlying);
    this.proxyArrayHandler = arrayHandler;
  }

  public ArrayHandler arrayHandler() {
    return proxyArrayHandler;
  }

  @Override
  protected ArrayReference underlying() {
    return (ArrayReference)super.underlying();
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.ArrayReference#getValue(int)
   */
  @Override
  public Value getValue(int index) {
    return JRWrapper.wrap(jrVirtualMachine(), proxyArrayHandler.getTarget().getValue(index));
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.ArrayReference#getValues()
   */
  @Override
  public List<Value> getValues() {
    return JRWrapper.wrapValues(jrVirtualMachine(), proxyArrayHandler.getTarget().getValues());
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.ArrayReference#getValues(int, int)
   */
  @Override
  public List<Value> getValues(int index, int length) {
    return JRWrapper.wrapValues(jrVirtualMachine(), proxyArrayHandler.getTarget().getValues(index, length));
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.ArrayReference#setValue(int, com.sun.jdi.Value)
   */
  @Override
  public void setValue(int index, Value value) throws InvalidTypeException, ClassNotLoadedException {
    // Unwrapping comes before conversion, so the handler and the target receive the debugger's own
    // values and not wrappers.
    proxyArrayHandler.getTarget().setValue(index, proxyArrayHandler.convertToTargetCompatible(JRWrapper.unwrap(value)));
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.ArrayReference#setValues(int, java.util.List, int, int)
   */
  @Override
  public void setValues(int index, List< ? extends Value> values, int srcIndex, int length) throws InvalidTypeException, ClassNotLoadedException {
    // srcIndex and length index into the converted list, which the target receives as it is.
    proxyArrayHandler.getTarget().setValues(index, proxyArrayHandler.convertToTargetCompatible(JRWrapper.unwrapValues(values)), srcIndex, length);
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.ArrayReference#setValues(java.util.List)
   */
  @Override
  public void setValues(List< ? extends Value> values) throws InvalidTypeException, ClassNotLoadedException {
    proxyArrayHandler.getTarget().setValues(proxyArrayHandler.convertToTargetCompatible(JRWrapper.unwrapValues(values)));
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.ArrayReference#length()
   */
  @Override
  public int length() {
    // Reports the target's length, matching the array that getValue and setValue act on.
    return proxyArrayHandler.getTarget().length();
  }

}
