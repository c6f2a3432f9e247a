/*
 * Converts JDI mirrors between their raw form and the wrapped form produced by a JRVirtualMachine,
 * and back again. The wrap overloads return null for null input. Otherwise they pick the runtime
 * subtype and call the matching factory method on the given vm. The list variants build a new list
 * element by element, and return null for a null list. unwrap strips the JRWrapperProxy layer and
 * then, for a JRMirror, takes its underlying object. The only shared state is a reflected field,
 * looked up once when the class loads and used by unwrapMirrorVm to put a raw VM back into a JDI
 * implementation mirror.
 */
package com.talnolio.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.BooleanType;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteType;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharType;
import com.sun.jdi.CharValue;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.DoubleType;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.FloatType;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IntegerType;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.LongType;
import com.sun.jdi.LongValue;
import com.sun.jdi.Method;
import com.sun.jdi.Mirror;
import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PrimitiveType;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Type;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.VoidType;
import com.sun.jdi.VoidValue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * All wrap/unwrap methods collected in one class.
 */
public class JRWrapper {

  /**
   * Resolved once during class initialization by reflectVmField. It stays null when the
   * implementation class or its field cannot be found or made accessible, and then unwrapMirrorVm
   * does nothing.
   */
  private static final Field sunVmField = reflectVmField();

  
  /**
   * Wrap JR interface into a proxy via JRWrapperProxy.
   */
  public static <T> T p(T o) {
    // Delegates fully to JRWrapperProxy.p. Unlike the wrap overloads, there is no null check here.
    return JRWrapperProxy.p(o);
  }

  /**
   * Unwrap proxy and, for a JRMirror, return its underlying object.
   */
  public static <T> T unwrap(T o) {
    // The proxy layer is removed first, so a proxy around a JRMirror still yields the mirror's
    // underlying object. Anything that is neither wrapper type comes back as JRWrapperProxy.up
    // returned it.
    o = JRWrapperProxy.up(o);
    if (o instanceof JRMirror) {
      // Unchecked cast: the caller's T is trusted to match the type of the underlying object.
      return (T) ((JRMirror) o).underlying();
    }
    return o;
  }

  /**
   * @return true - if o is proxy over JR object
   */
  public static boolean isWrapped(Object o) {
    // Either wrapper form counts, whether a proxy or a bare JRMirror.
    return JRWrapperProxy.isWrappedProxy(o) || o instanceof JRMirror;
  }


  //// REFELECTION TYPE

  /**
   * Wrap JR type. Delegate All work to specify methods.
   *
   * @throws IllegalArgumentException if unknow type
   */
  public static Type wrap(JRVirtualMachine vm, Type type) {
    // Dispatch order is void, then primitive, then reference. Each kind is forwarded to the vm or
    // to a narrower overload.
    if (type == null) {
      return null;
    } else if (type instanceof VoidType) {
      // Only the void branch adds a proxy with p here. Primitive and reference results come back
      // exactly as the vm factories return them.
      return p(vm.voidType((VoidType) type));
    } else if (type instanceof PrimitiveType) {
      return wrap(vm, (PrimitiveType) type);
    } else if (type instanceof ReferenceType) {
      return wrap(vm, (ReferenceType) type);
    }
    // Any Type that matches none of the three branches is rejected rather than passed through raw.
    throw new IllegalArgumentException("unknow type " + type);
  }

  public static List<Type> wrapTypes(JRVirtualMachine vm, List<Type> objs) {
    if (objs == null) {
      return null;
    }
    // Raw ArrayList. A null element maps to null through wrap, so size and order match the input.
    List<Type> list = new ArrayList();
    for (Type obj : objs) {
      list.add(wrap(vm, obj));
    }
    return list;
  }

  /**
   * Private and reached only from wrap(vm, Type). Each of the eight primitive kinds goes to its
   * own vm factory, and an unmatched kind throws.
   */
  private static PrimitiveType wrap(JRVirtualMachine vm, PrimitiveType type) {
    if (type == null) {
      return null;
    } else if (type instanceof BooleanType) {
      return vm.booleanType((BooleanType) type);
    } else if (type instanceof ByteType) {
      return vm.byteType((ByteType) type);
    } else if (type instanceof CharType) {
      return vm.charType((CharType) type);
    } else if (type instanceof DoubleType) {
      return vm.doubleType((DoubleType) type);
    } else if (type instanceof FloatType) {
      return vm.floatType((FloatType) type);
    } else if (type instanceof IntegerType) {
      return vm.integerType((IntegerType) type);
    } else if (type instanceof LongType) {
      return vm.longType((LongType) type);
    } else if (type instanceof ShortType) {
      return vm.shortType((ShortType) type);
    }
    throw new IllegalArgumentException("unknow type " + type);
  }

  /**
   * fakeName is forwarded only for class and interface types. Array types are wrapped without it.
   */
  public static ReferenceType wrap(JRVirtualMachine vm, ReferenceType rt, String fakeName) {
    if (rt == null) {
      return null;
    } else if (rt instanceof ArrayType) {
      return vm.arrayType((ArrayType) rt);
    } else if (rt instanceof ClassType) {
      return wrap(vm, (ClassType) rt, fakeName);
    } else if (rt instanceof InterfaceType) {
      return wrap(vm, (InterfaceType) rt, fakeName);
    }
    throw new IllegalArgumentException("unknow referece type " + rt);
  }

  /**
   * Same as the three-argument form with a null fakeName.
   */
  public static ReferenceType wrap(JRVirtualMachine vm, ReferenceType rt) {
    return wrap(vm, rt, null);
  }

  /**
   * The single fakeName is applied to every element, not chosen per element.
   */
  public static List<ReferenceType> wrapReferenceTypes(JRVirtualMachine vm, Collection<ReferenceType> objs, String fakeName) {
    if (objs == null) {
      return null;
    }
    List<ReferenceType> list = new ArrayList();
    for (ReferenceType obj : objs) {
      list.add(wrap(vm, obj, fakeName));
    }
    return list;
  }

  public static List<ReferenceType> wrapReferenceTypes(JRVirtualMachine vm, Collection<ReferenceType> objs) {
    return wrapReferenceTypes(vm, objs, null);
  }

  /**
   * Each element goes through unwrap. The result is presized to the input size and keeps its
   * order.
   */
  public static List<? extends ReferenceType> unwrapReferenceTypes(List<? extends ReferenceType> objs) {
    if (objs == null) {
      return null;
    }
    List<ReferenceType> list = new ArrayList<ReferenceType>(objs.size());
    for (ReferenceType obj : objs) {
      list.add(unwrap(obj));
    }
    return list;
  }

  public static ClassType wrap(JRVirtualMachine vm, ClassType ct, String fakeName) {
    if (ct == null) {
      return null;
    }
    // fakeName may be null here, since the two-argument overload passes null.
    return vm.classType(ct, fakeName);
  }

  /**
   * Convenience form with a null fakeName.
   */
  public static ClassType wrap(JRVirtualMachine vm, ClassType ct) {
    return wrap(vm, ct, null);
  }

  public static List<ClassType> wrapClassTypes(JRVirtualMachine vm, List<ClassType> objs) {
    if (objs == null) {
      return null;
    }
    List<ClassType> list = new ArrayList();
    for (ClassType obj : objs) {
      list.add(wrap(vm, obj));
    }
    return list;
  }

  public static InterfaceType wrap(JRVirtualMachine vm, InterfaceType it, String fakeName) {
    if (it == null) {
      return null;
    }
    return vm.interfaceType(it, fakeName);
  }

  public static InterfaceType wrap(JRVirtualMachine vm, InterfaceType it) {
    return wrap(vm, it, null);
  }

  public static List<InterfaceType> wrapInterfaceTypes(JRVirtualMachine vm, List<InterfaceType> objs) {
    if (objs == null) {
      return null;
    }
    List<InterfaceType> list = new ArrayList<InterfaceType>();
    for (InterfaceType obj : objs) {
      list.add(wrap(vm, obj));
    }
    return list;
  }

  /**
   * Fully qualified because java.lang.reflect.Field is also imported in this class.
   */
  public static com.sun.jdi.Field wrap(JRVirtualMachine vm, com.sun.jdi.Field field) {
    if (field == null) {
      return null;
    }
    return vm.field(field);
  }

  public static List<com.sun.jdi.Field> wrapFields(JRVirtualMachine vm, List<com.sun.jdi.Field> objList) {
    if (objList == null) {
      return null;
    }
    // Presized to the input size. Null elements stay null because wrap returns null for them.
    List<com.sun.jdi.Field> lms = new ArrayList<com.sun.jdi.Field>(objList.size());
    for (com.sun.jdi.Field obj : objList) {
      lms.add(wrap(vm, obj));
    }
    return lms;
  }

  /**
   * Mirror of wrapFields: each field is stripped through unwrap into a new list.
   */
  public static List<? extends com.sun.jdi.Field> unwrapFields(List<? extends com.sun.jdi.Field> objList) {
    if (objList == null) {
      return null;
    }
    List<com.sun.jdi.Field> jr = new ArrayList<com.sun.jdi.Field>(objList.size());
    for (com.sun.jdi.Field obj : objList) {
      jr.add(unwrap(obj));
    }
    return jr;
  }

  public static Method wrap(JRVirtualMachine vm, Method m) {
    if (m == null) {
      return null;
    }
    return vm.method(m);
  }

  public static List<Method> wrapMethods(JRVirtualMachine vm, List<Method> objList) {
    if (objList == null) {
      return null;
    }
    List<Method> lms = new ArrayList<Method>(objList.size());
    for (Method obj : objList) {
      lms.add(wrap(vm, obj));
    }
    return lms;
  }


  //// REFELECTION VALUE

  public static Value wrap(JRVirtualMachine vm, Value value) {
    // Dispatch order is void, primitive, then object reference. Object references are refined
    // further by wrap(vm, ObjectReference).
    if (value == null) {
      return null;
    } else if (value instanceof VoidValue) {
      return wrap(vm, (VoidValue) value);
    } else if (value instanceof PrimitiveValue) {
      return wrap(vm, (PrimitiveValue) value);
    } else if (value instanceof ObjectReference) {
      return wrap(vm, (ObjectReference) value);
    }
    // A Value outside these three kinds is rejected with an exception.
    throw new IllegalArgumentException("unknow value " + value);
  }
  
  public static List<Value> wrapValues(JRVirtualMachine vm, List<Value> objs) {
    if (objs == null) {
      return null;
    }
    List<Value> list = new ArrayList(objs.size());
    for (Value obj : objs) {
      list.add(wrap(vm, obj));
    }
    return list;
  }

  public static List<? extends Value> unwrapValues(List<? extends Value> objs){
    if(objs == null){
      return null;
    }
    // Each element goes through unwrap. The list keeps the input order and size.
    List<Value> list = new ArrayList(objs.size());
    for (Value value : objs) {
      list.add(unwrap(value));
    }
    return list;
  }
  
  /**
   * Private dispatcher for the eight primitive value kinds. An unmatched kind throws, as the
   * primitive type dispatcher does.
   */
  private static PrimitiveValue wrap(JRVirtualMachine vm, PrimitiveValue value) {
    if (value == null) {
      return null;
    } else if (value instanceof BooleanValue) {
      return wrap(vm, (BooleanValue) value);
    } else if (value instanceof ByteValue) {
      return wrap(vm, (ByteValue) value);
    } else if (value instanceof CharValue) {
      return wrap(vm, (CharValue) value);
    } else if (value instanceof DoubleValue) {
      return wrap(vm, (DoubleValue) value);
    } else if (value instanceof FloatValue) {
      return wrap(vm, (FloatValue) value);
    } else if (value instanceof IntegerValue) {
      return wrap(vm, (IntegerValue) value);
    } else if (value instanceof LongValue) {
      return wrap(vm, (LongValue) value);
    } else if (value instanceof ShortValue) {
      return wrap(vm, (ShortValue) value);
    }
    throw new IllegalArgumentException("unknow value " + value);
  }

  public static BooleanValue wrap(JRVirtualMachine vm, BooleanValue v) {
    if (v == null) {
      return null;
    }
    // The single-kind value overloads all follow this pattern: a null check, then the vm factory
    // for that kind.
    return vm.booleanValue(v);
  }

  public static ByteValue wrap(JRVirtualMachine vm, ByteValue v) {
    if (v == null) {
      return null;
    }
    return vm.byteValue(v);
  }

  public static CharValue wrap(JRVirtualMachine vm, CharValue v) {
    if (v == null) {
      return null;
    }
    return vm.charValue(v);
  }

  public static DoubleValue wrap(JRVirtualMachine vm, DoubleValue v) {
    if (v == null) {
      return null;
    }
    return vm.doubleValue(v);
  }

  public static FloatValue wrap(JRVirtualMachine vm, FloatValue v) {
    if (v == null) {
      return null;
    }
    return vm.floatValue(v);
  }

  public static IntegerValue wrap(JRVirtualMachine vm, IntegerValue v) {
    if (v == null) {
      return null;
    }
    return vm.integerValue(v);
  }

  public static LongValue wrap(JRVirtualMachine vm, LongValue v) {
    if (v == null) {
      return null;
    }
    return vm.longValue(v);
  }

  public static ShortValue wrap(JRVirtualMachine vm, ShortValue v) {
    if (v == null) {
      return null;
    }
    return vm.shortValue(v);
  }

  public static VoidValue wrap(JRVirtualMachine vm, VoidValue v) {
    if (v == null) {
      return null;
    }
    return vm.voidValue(v);
  }

  /**
   * Java picks overloads by static type. A caller holding an array typed only as ObjectReference
   * therefore lands here and is routed by its runtime type. The five specific reference kinds are
   * each tested in turn.
   */
  public static ObjectReference wrap(JRVirtualMachine vm, ObjectReference or) {
    if (or == null) {
      return null;
    } else if (or instanceof ArrayReference) {
      return vm.arrayReference((ArrayReference) or);
    } else if (or instanceof ClassLoaderReference) {
      return vm.classLoaderReference((ClassLoaderReference) or);
    } else if (or instanceof ClassObjectReference) {
      return vm.classObjectReference((ClassObjectReference) or);
    } else if (or instanceof StringReference) {
      return vm.stringReference((StringReference) or);
    } else if (or instanceof ThreadGroupReference) {
      return vm.threadGroupReference((ThreadGroupReference) or);
    } else if (or instanceof ThreadReference) {
      return vm.threadReference((ThreadReference) or);
    }
    // Unlike the Type and Value dispatchers, an unmatched reference does not throw. It falls back
    // to the generic objectReference factory.
    return vm.objectReference(or);
  }

  public static List<ObjectReference> wrapObjectReferences(JRVirtualMachine vm, List<ObjectReference> objs) {
    if (objs == null) {
      return null;
    }
    // Not presized, but the result still matches the input one for one, including null entries.
    List<ObjectReference> list = new ArrayList<ObjectReference>();
    for (ObjectReference obj : objs) {
      list.add(wrap(vm, obj));
    }
    return list;
  }

  public static ArrayReference wrap(JRVirtualMachine vm, ArrayReference ar) {
    if (ar == null) {
      return null;
    }
    // Same vm factory that the ObjectReference dispatcher reaches for an array, so both paths give
    // the same kind of wrapper.
    return vm.arrayReference(ar);
  }

  public static ClassLoaderReference wrap(JRVirtualMachine vm, ClassLoaderReference clr) {
    if (clr == null) {
      return null;
    }
    return vm.classLoaderReference(clr);
  }

  public static ClassObjectReference wrap(JRVirtualMachine vm, ClassObjectReference cor) {
    if (cor == null) {
      return null;
    }
    return vm.classObjectReference(cor);
  }

  public static StringReference wrap(JRVirtualMachine vm, StringReference sr) {
    if (sr == null) {
      return null;
    }
    return vm.stringReference(sr);
  }

  public static ThreadGroupReference wrap(JRVirtualMachine vm, ThreadGroupReference tgr) {
    if (tgr == null) {
      return null;
    }
    return vm.threadGroupReference(tgr);
  }

  public static List<ThreadGroupReference> wrapThreadGroupReferences(JRVirtualMachine vm, List<ThreadGroupReference> objs) {
    if (objs == null) {
      return null;
    }
    // Presized to the input size. Each group is wrapped through the ThreadGroupReference overload.
    List<ThreadGroupReference> list = new ArrayList<ThreadGroupReference>(objs.size());
    for (ThreadGroupReference obj : objs) {
      list.add(wrap(vm, obj));
    }
    return list;
  }

  public static ThreadReference wrap(JRVirtualMachine vm, ThreadReference tr) {
    if (tr == null) {
      return null;
    }
    // Thread references go to a factory separate from the one for thread groups.
    return vm.threadReference(tr);
  }

  public static List<ThreadReference> wrapThreadReferences(JRVirtualMachine vm, List<ThreadReference> objs) {
    if (objs == null) {
      return null;
    }
    List<ThreadReference> list = new ArrayList<ThreadReference>(objs.size());
    for (ThreadReference obj : objs) {
      list.add(wrap(vm, obj));
    }
    return list;
  }

  public static LocalVariable wrap(JRVirtualMachine vm, LocalVariable l) {
    if (l == null) {
      return null;
    }
    // Local variables are wrapped by the vm like any other mirror, with a null check first.
    return vm.localVariable(l);
  }

  public static List<LocalVariable> wrapLocalVariables(JRVirtualMachine vm, List<LocalVariable> objs) {
    if (objs == null) {
      return null;
    }
    List<LocalVariable> list = new ArrayList<LocalVariable>();
    for (LocalVariable obj : objs) {
      list.add(wrap(vm, obj));
    }
    return list;
  }

  /**
   * Inverse of wrapLocalVariables: each element is stripped through unwrap.
   */
  public static List<? extends LocalVariable> unwrapLocalVariables(List<? extends LocalVariable> objList) {
    if (objList == null) {
      return null;
    }
    List<LocalVariable> jr = new ArrayList<LocalVariable>(objList.size());
    for (LocalVariable obj : objList) {
      jr.add(unwrap(obj));
    }
    return jr;
  }

  public static Location wrap(JRVirtualMachine vm, Location l) {
    if (l == null) {
      return null;
    }
    // Locations follow the same single-item pattern, a null check and then the vm factory.
    return vm.location(l);
  }

  public static List<Location> wrapLocations(JRVirtualMachine vm, List<Location> objs) {
    if (objs == null) {
      return null;
    }
    List<Location> list = new ArrayList<Location>();
    for (Location obj : objs) {
      list.add(wrap(vm, obj));
    }
    return list;
  }

  public static MonitorInfo wrap(JRVirtualMachine vm, MonitorInfo mi) {
    if (mi == null) {
      return null;
    }
    // Monitor info goes to its own vm factory after the null check.
    return vm.monitorInfo(mi);
  }

  public static List<MonitorInfo> wrapMonitorInfos(JRVirtualMachine vm, List<MonitorInfo> objs) {
    if (objs == null) {
      return null;
    }
    List<MonitorInfo> list = new ArrayList<MonitorInfo>();
    for (MonitorInfo obj : objs) {
      list.add(wrap(vm, obj));
    }
    return list;
  }

  /**
   * @param indexOfStack - index passed on to the wrapped stack frame; wrapFrames passes -1.
   */
  public static StackFrame wrap(JRVirtualMachine vm, StackFrame sf, int indexOfStack) {
    // indexOfStack is passed to the vm unchanged. No range check is made here.
    if (sf == null) {
      return null;
    }
    return vm.stackFrame(sf, indexOfStack);
  }

  public static List<StackFrame> wrapFrames(JRVirtualMachine vm, List<StackFrame> objs) {
    if (objs == null) {
      return null;
    }
    List<StackFrame> list = new ArrayList<StackFrame>();
    for (StackFrame obj : objs) {
      // Every frame from a list gets -1 rather than its position in the list. Call wrap with an
      // explicit index when a real position is needed.
      list.add(wrap(vm, obj, -1));
    }
    return list;
  }


  //// OTHER

  public static VirtualMachine wrap(VirtualMachine vm) {
    // Each call builds a new JRVirtualMachine, so wrapping the same raw VM twice gives two
    // distinct wrappers.
    if (vm == null){
      return null;
    }
    // The new wrapper is itself placed behind a proxy through p.
    return p(new JRVirtualMachine(vm));
  }

  public static List<VirtualMachine> wrapVirtualMachines(List<VirtualMachine> objs) {
    if (objs == null) {
      return null;
    }
    List<VirtualMachine> list = new ArrayList<VirtualMachine>(objs.size());
    for (VirtualMachine obj : objs) {
      // Each raw VM gets its own new wrapper and proxy, in input order.
      list.add(wrap(obj));
    }
    return list;
  }

  public static VirtualMachineManager wrap(VirtualMachineManager vmm) {
    if (vmm == null) {
      return null;
    }
    // Uses the two-argument JRWrapperProxy.p, which also receives the raw manager. The VM wrapper
    // uses the one-argument form instead.
    return JRWrapperProxy.p(new JRVirtualMachineManager(vmm), vmm);
  }

  /**
   * Cast param to VirtualMachineManager and delegate work to wrap.
   *
   * @param vmm - JR class VirtualMachineManager
   */
  public static Object wrapVirtualMachineManager(Object vmm) {
    // A non-manager argument fails the cast with ClassCastException. A null argument passes the
    // cast and yields null.
    return wrap((VirtualMachineManager) vmm);
  }
  
  /**
   * Use reflection to replace the "vm" field of a MirrorImpl with its unwrapped value.
   * Does nothing if the field could not be found or the mirror is not a MirrorImpl.
   */
  public static void unwrapMirrorVm(Mirror mirror) {
    // isInstance is false for null and for mirrors not derived from the reflected class. Those
    // cases, and a missing field, are left untouched.
    if(sunVmField != null && sunVmField.getDeclaringClass().isInstance(mirror)){
      try {
        // Reads the mirror's current vm value and writes back whatever unwrap returns for it.
        Object mirrorVm = sunVmField.get(mirror);
        sunVmField.set(mirror, unwrap(mirrorVm));
      } catch (IllegalAccessException e) {
        // Rethrown unchecked so callers need no checked-exception handling.
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Catching Exception covers a missing class, a missing field, and a refused setAccessible. Any
   * of these leaves the field null instead of failing class initialization.
   */
  private static Field reflectVmField() {
    try {
      // The implementation class is looked up by name at runtime, so this class needs no
      // compile-time reference to it.
      Class<?> mirrorImpl = Class.forName("com.sun.tools.jdi.MirrorImpl");
      Field vmField = mirrorImpl.getDeclaredField("vm");
      // Needed because the field is not public. Without it, the get and set calls in
      // unwrapMirrorVm would raise IllegalAccessException.
      vmField.setAccessible(true);
      return vmField;
    } catch (Exception e) {
      return null;
    }
  }

}
