/*
 * Finds the original array for a debugger array whose innermost element type may be reloadable,
 * and converts object references so they can be stored in it. getTarget asks the debugger
 * integration for the original and caches it. Both conversion methods call getTarget first, then
 * return their input unchanged when it holds no object references, when the element type is not
 * reloadable, or when no integration is present. An element class that is not yet loaded counts as
 * possibly reloadable.
 */
package com.talnolio.jdi.array;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Type;
import com.sun.jdi.Value;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.DebuggerIntegration;

import java.util.List;

// handles arrays that contain values from reloadable classes in them
public class ProxyArrayHandler implements ArrayHandler {
  private final JRVirtualMachine virtualMachine;
  private final ArrayReference arrayReference;

  /**
   * Cache filled by getTarget; volatile so a value written by one thread is seen by others, though
   * concurrent first calls may each query the integration.
   */
  private volatile ArrayReference originalArray;

  public ProxyArrayHandler(JRVirtualMachine vm, ArrayReference arrayReference) {
    this.virtualMachine = vm;
    this.arrayReference = arrayReference;
  }

  @Override
  public ArrayReference getTarget() {
    if (originalArray != null) {
      return originalArray;
    }

    // Nothing is cached when the integration is absent or returns null, so this check runs again
    // on the next call.
    if (isPotentiallyReloadableTypeArray(arrayReference)) {
      DebuggerIntegration di = virtualMachine.getDebuggerIntegration();
      if (di != null) {
        ArrayReference original = di.getArrayIntegration().getOriginal(arrayReference);
        originalArray = original;
        return original;
      }
    }
    return arrayReference;
  }

  private boolean isPotentiallyReloadableTypeArray(ArrayReference arrayReference) {
    // The type of a JDI ArrayReference is an ArrayType, so this cast holds.
    ArrayType rt = (ArrayType) arrayReference.type();
    try {
      Type componentType = getElementType(rt);
      // A primitive innermost type, as in int[][], cannot hold object references, let alone
      // reloadable ones.
      if (!(componentType instanceof ReferenceType)) {
        return false;
      }
      ReferenceType rf = (ReferenceType) componentType;
      return virtualMachine.isReloadableType(rf);
    } catch (ClassNotLoadedException e) {
      // in such cases, there
      // might be some reloadable elements
      return true;
    }
  }

  private Type getElementType(ArrayType rt) throws ClassNotLoadedException {
    Type componentType = rt.componentType();
    // Unwraps nested array types: for String[][] the component is String[], then String, so a
    // multidimensional array is judged by its innermost element type.
    while (componentType instanceof ArrayType) {
      componentType = ((ArrayType) componentType).componentType();
    }
    return componentType;
  }

  // if we going to put this referenceValue into same arrayReference do we need to convert it
  @Override
  public <T extends Value> T convertToTargetCompatible(T value) {
    ArrayReference target = getTarget();
    // Primitive values and null are not ObjectReferences and pass through unchanged.
    if (!(value instanceof ObjectReference)) {
      return value;
    }

    if (!isPotentiallyReloadableTypeArray(target)) {
      return value;
    }

    DebuggerIntegration di = virtualMachine.getDebuggerIntegration();
    if (di == null) {
      return value;
    }

    return (T) di.getArrayIntegration().convertToArrayCompatible(target, (ObjectReference) value);

  }

  // if we going to put this referenceValue into same arrayReference do we need to convert it
  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public <T extends Value> List<T> convertToTargetCompatible(List<T> values) {
    ArrayReference target = getTarget();
    // getTarget has already run, so the original may be resolved and cached even when the list is
    // null or empty.
    if (values == null || values.isEmpty()) {
      return values;
    }

    // Null elements are allowed, but a single non-object element, such as a primitive value, makes
    // the whole list pass through unchanged.
    if (!areValuesObjectReferences(values)) {
      return values;
    }

    if (!isPotentiallyReloadableTypeArray(target)) {
      return values;
    }

    // The check above ensures every non-null element is an ObjectReference, which the unchecked
    // casts rely on.
    return (List<T>) convertToArrayCompatibleInBatch(target, (List<ObjectReference>) values);
  }

  private <T extends Value> boolean areValuesObjectReferences(List<T> values) {
    //TODO: possible optimization if we will check just N first elements instead all items
    for (T value: values) {
      if (value != null && !(value instanceof ObjectReference)) {
        return false;
      }
    }
    return true;
  }

  private List<ObjectReference> convertToArrayCompatibleInBatch(ArrayReference array, List<ObjectReference> values) {
    DebuggerIntegration di = virtualMachine.getDebuggerIntegration();
    if (di == null) {
      return values;
    }

    return di.getArrayIntegration().convertToArrayCompatible(array, values);
  }
}
