/*
 * Wraps a JDI ReferenceType so a debugger sees the class in the shape the reloading runtime gives
 * it: names and signatures are mapped back, and field and method lists are rebuilt from
 * descriptors or stripped of runtime-added members. Field and method queries first ask the change*
 * accessors, which run init(), whether this type needs rewriting. If not, the plain JDI result of
 * underlying() is wrapped with JRWrapper; otherwise the _-prefixed helpers build the result. Those
 * helpers read members through underlyingType() or proxyType(), which pick the current, proxy or
 * wrapped type depending on Griffin mode and on whether the class name is versioned. Declared
 * fields and methods are cached in volatile lists and merged with supertype members on each call.
 */
package com.talnolio.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.RebelFieldDescriptor;
import com.talnolio.jdi.util.RebelMethodDescriptor;
import com.talnolio.jdi.util.StackFrameUtil;
import com.talnolio.jdi.util.TypeUtil;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The _interfaces() helper casts this to ClassType or InterfaceType, so the _-prefixed member
 * paths work only for subclasses that implement one of them.
 */
public abstract class JRReferenceType extends JRType implements ReferenceType {
  private static final Logger log = Logger.getLogger("rt");

  /**
   * These four flags are filled once by init(). Read them only through changeFields() and the
   * other accessors, which call init() first.
   */
  private boolean changeFields;
  private boolean changeMethods;
  private boolean changeFieldAccess;
  private boolean changeMethodAccess;

  /**
   * Guard for init(). It is set after the flags, so a repeated call returns without recomputing
   * them.
   */
  private boolean initialized;
  /**
   * When non-null, name() returns this in place of the mapped class name.
   */
  private final String fakeName;
  
  // caching
  private volatile List<Field> fields;
  /**
   * These volatile fields cache the declared fields and methods built by __fields() and
   * __methods(), so a list built on one thread is visible to others.
   */
  private volatile List<Method> methods;

  public JRReferenceType(JRVirtualMachine vm, ReferenceType underlying, String fakeName) {
    super(vm, underlying);
    this.fakeName = fakeName;
  }

  public JRReferenceType(JRVirtualMachine vm, ReferenceType underlying) {
    this(vm, underlying, null);
  }

  /**
   * Computes the four flags once. A type counts as versioned when, outside Griffin mode, its name
   * is a versioned class name, or when the VM reports it reloadable. Structural changes apply in
   * Griffin mode or to versioned types; access changes apply only to versioned types. Example: in
   * Griffin mode with handleFields on and a non-reloadable type, changeFields is true but
   * changeFieldAccess is false. For array types the block is skipped, so all four flags stay
   * false.
   */
  private synchronized void init() {
    if (initialized) {
      return;
    }

    if (!(underlying() instanceof ArrayType)) {
      boolean versioned = (!jrVirtualMachine().isGriffin() && RebelConventions.isVersionedClassName(underlying().name())) || jrVirtualMachine().isReloadableType(underlying());
      changeFields = Configuration.getInstance().handleFields() && (jrVirtualMachine().isGriffin() || versioned);
      changeMethods = Configuration.getInstance().handleMethods() && (jrVirtualMachine().isGriffin() || versioned);
      changeFieldAccess = Configuration.getInstance().handleFields() && versioned;
      changeMethodAccess = Configuration.getInstance().handleMethods() && versioned;
    }

    initialized = true;
  }

  @Override
  public String name() {
    // A fake name wins. Otherwise the runtime class name goes through
    // RebelConventions.originalClassName.
    if (fakeName != null) {
      return fakeName;
    }
    return RebelConventions.originalClassName(super.name());
  }
  
  @Override
  public String signature() {
    return TypeUtil.fixTypeDesc(super.signature());
  }

  protected boolean changeFields() {
    init();
    return changeFields;
  }

  protected boolean changeMethods() {
    init();
    return changeMethods;
  }

  protected boolean changeFieldAccess() {
    init();
    // Unlike the structural flags, the access flags also depend on hasReloaded(), which is checked
    // on every call. They can therefore turn true later in a session, after init() has already
    // run.
    return changeFieldAccess && jrVirtualMachine().hasReloaded();
  }

  protected boolean changeMethodAccess() {
    init();
    return changeMethodAccess && jrVirtualMachine().hasReloaded();
  }

  /**
   * Picks the type whose members and modifiers are reported. In Griffin mode this is the VM's
   * current type for this one, for a versioned name it is its proxy type, and otherwise it is the
   * wrapped type itself.
   */
  protected ReferenceType underlyingType() {
    if (jrVirtualMachine().isGriffin()) {
      return jrVirtualMachine().getCurrentType(underlying());
    } else if (RebelConventions.isVersionedClassName(underlying().name())) {
      return jrVirtualMachine().proxyType(underlying());
    } else {
      return underlying();
    }
  }

  /**
   * Differs from underlyingType() only in Griffin mode, where it returns the wrapped type rather
   * than the current one. getValuesRebel reads non-versioned static values through it.
   */
  protected ReferenceType proxyType() {
    if (jrVirtualMachine().isGriffin() || !RebelConventions.isVersionedClassName(underlying().name())) {
      return underlying();
    } else {
      return jrVirtualMachine().proxyType(underlying());
    }
  }
  
  @Override
  protected ReferenceType underlying() {
    return (ReferenceType) super.underlying();
  }
  
  /** 
   * method and field list
   */
  public List<Field> allFields() {
    // Without field changes, the JDI list is wrapped as is. Otherwise _allFields() merges this
    // type's fields with those of its supertypes.
    if (changeFields()) {
      return _allFields();
    } else {
      return JRWrapper.wrapFields(jrVirtualMachine(), underlying().allFields());
    }
  }

  public Field fieldByName(String fieldName) {
    // On the changed path, the lookup scans _visibleFields(), so the first visible field with that
    // name wins and null is returned when none matches.
    if (changeFields()) {
      return _fieldByName(fieldName);
    } else {
      return JRWrapper.wrap(jrVirtualMachine(), underlying().fieldByName(fieldName));
    }
  }

  public List<Field> fields() {
    if (changeFields()) {
      return _fields();
    } else {
      return JRWrapper.wrapFields(jrVirtualMachine(), underlying().fields());
    }
  }

  public List<Field> visibleFields() {
    if (changeFields()) {
      return _visibleFields();
    } else {
      return JRWrapper.wrapFields(jrVirtualMachine(), underlying().visibleFields());
    }
  }

  public List<Location> allLineLocations() throws AbsentInformationException {
    // Uses the VM's default stratum and no source name. Whether the two-argument form filters
    // entries therefore depends on that stratum being null.
    return allLineLocations(jrVirtualMachine().getDefaultStratum(), null);
  }

  public List<Location> allLineLocations(String stratum, String sourceName) throws AbsentInformationException {
    // without a stratum, drop the JRebel-specific line entries
    List<Location> result = underlying().allLineLocations(stratum, sourceName);
    if (stratum == null) {
      result = StackFrameUtil.filterJRebelledStringNumbers(result);
    }
    return JRWrapper.wrapLocations(jrVirtualMachine(), result);
  }

  public List<Location> locationsOfLine(int line) throws AbsentInformationException {
    return locationsOfLine(jrVirtualMachine().getDefaultStratum(), null, line);
  }
  public List<Location> locationsOfLine(String stratum, String sourceName, int lineNumber) throws AbsentInformationException {
    // Unlike allLineLocations, this form filters no line entries.
    return JRWrapper.wrapLocations(jrVirtualMachine(), underlying().locationsOfLine(stratum, sourceName, lineNumber));
  }

  /**
   * Strata, the class object, the generic signature and the modifiers come from underlyingType().
   * The loader, initialization state and source data come from underlying().
   */
  public List<String> availableStrata() {
    return underlyingType().availableStrata();
  }

  public ClassLoaderReference classLoader() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().classLoader());
  }
  public ClassObjectReference classObject() {
    return JRWrapper.wrap(jrVirtualMachine(), underlyingType().classObject());
  }

  public int compareTo(ReferenceType other) {
    // The other type is unwrapped first, so both sides of the JDI comparison are raw types.
    return underlying().compareTo(JRWrapper.unwrap(other));
  }

  public String defaultStratum() {
    return underlying().defaultStratum();
  }

  public boolean failedToInitialize() {
    return underlying().failedToInitialize();
  }

  public Value getValue(Field field) {
    // With access changes, the single field is routed through getValues. The value is then looked
    // up under the given field, so a field absent from the returned map yields null.
    if (changeFieldAccess()) {
      // we have to use getValues()
      return getValues(Arrays.asList(field)).get(field);
    } else {
      return JRWrapper.wrap(jrVirtualMachine(), underlying().getValue(JRWrapper.unwrap(field)));
    }
  }
  
  /**
   * Dispatches on Griffin mode. Both branches return a new map whose keys and values are rewrapped
   * with JRWrapper.
   */
  public Map<Field, Value> getValues(List<? extends Field> fields) {
    if (jrVirtualMachine().isGriffin()) {
      return getValuesGriffin(fields);
    } else {
      return getValuesRebel(fields);
    }
  }

  private Map<Field, Value> getValuesGriffin(List<? extends Field> fields) {
    Map<Field, Value> result = new HashMap<Field, Value>();
    DebuggerIntegration debuggerIntegration = jrVirtualMachine().getDebuggerIntegration();
    // With access changes and an integration present, each unwrapped field is read by its own
    // getFieldValue call with a null object. Otherwise one batched JDI getValues call reads them
    // all.
    if (changeFieldAccess() && debuggerIntegration != null) {
      for (Field field : JRWrapper.unwrapFields(fields)) {
        Value value = debuggerIntegration.getFieldValue(null, field);
        result.put(field, value);
      }
    } else {
      result.putAll(underlying().getValues(JRWrapper.unwrapFields(fields)));
    }

    // Every raw key and value is wrapped before the map is returned.
    Map<Field, Value> remapped = new HashMap<Field, Value>();
    for (Map.Entry<Field, Value> entry : result.entrySet()) {
      remapped.put(JRWrapper.wrap(jrVirtualMachine(), entry.getKey()), JRWrapper.wrap(jrVirtualMachine(), entry.getValue()));
    }
    return remapped;
  }

  /**
   * VmUtil.getTargetFields yields a map keyed by target field, and each value read is stored under
   * the field that map pairs with its target. Targets declared in a versioned class are read
   * singly through the debugger integration; the rest are read in one getValues call on
   * proxyType(). Example: for targets a (declared in a versioned class) and b, b is batch-read and
   * a is read on its own.
   */
  public Map<Field, Value> getValuesRebel(List<? extends Field> fields) {
    Map<Field, Value> result = new HashMap<Field, Value>();
    if (changeFieldAccess()) {
      Map<Field, Field> targetFields = VmUtil.getTargetFields(fields);
      List<Field> targetFieldList = new ArrayList<Field>(targetFields.keySet());

      List<Field> rebelFields = new ArrayList<Field>();
      List<Field> versionedFields = new ArrayList<Field>();
      for (Field field : targetFieldList) {
        if (RebelConventions.isVersionedClassName(field.declaringType().name())) {
          versionedFields.add(field);
        } else {
          rebelFields.add(field);
        }
      }

      for (Map.Entry<Field, Value> entry : proxyType().getValues(rebelFields).entrySet()) {
        result.put(targetFields.get(entry.getKey()), entry.getValue());
      }

      DebuggerIntegration debuggerIntegration = jrVirtualMachine().getDebuggerIntegration();
      // Without an integration, versioned targets get no entry in the result.
      if (debuggerIntegration != null) {
        for (Field field : versionedFields) {
          Value value = debuggerIntegration.getFieldValue(null, field);
          result.put(targetFields.get(field), value);
        }
      }

    } else {
      result.putAll(underlying().getValues(JRWrapper.unwrapFields(fields)));
    }

    Map<Field, Value> remapped = new HashMap<Field, Value>();
    for (Map.Entry<Field, Value> entry : result.entrySet()) {
      remapped.put(JRWrapper.wrap(jrVirtualMachine(), entry.getKey()), JRWrapper.wrap(jrVirtualMachine(), entry.getValue()));
    }
    return remapped;
  }
  
  public String genericSignature() {
    return TypeUtil.fixGenericSig(underlyingType().genericSignature());
  }
  
  /** Modifiers * */
  public int modifiers() {
    return underlyingType().modifiers();
  }

  public boolean isAbstract() {
    return underlyingType().isAbstract();
  }

  public boolean isFinal() {
    return underlyingType().isFinal();
  }

  /**
   * Initialization, preparation and verification state come from the wrapped type itself, not from
   * underlyingType().
   */
  public boolean isInitialized() {
    return underlying().isInitialized();
  }

  public boolean isPackagePrivate() {
    return underlyingType().isPackagePrivate();
  }

  public boolean isPrepared() {
    return underlying().isPrepared();
  }

  public boolean isPrivate() {
    return underlyingType().isPrivate();
  }

  public boolean isProtected() {
    return underlyingType().isProtected();
  }

  public boolean isPublic() {
    return underlyingType().isPublic();
  }

  public boolean isStatic() {
    return underlyingType().isStatic();
  }
  public boolean isVerified() {
    return underlying().isVerified();
  }

  /** Methods * */
  public List<Method> allMethods() {
    // Without method changes, the JDI list is wrapped. Otherwise _allMethods() concatenates
    // declared and inherited methods.
    if (changeMethods()) {
      return _allMethods();
    } else {
      return JRWrapper.wrapMethods(jrVirtualMachine(), underlying().allMethods());
    }
  }

  public List<Method> methods() {
    if (changeMethods()) {
      return _methods();
    } else {
      return JRWrapper.wrapMethods(jrVirtualMachine(), underlying().methods());
    }
  }

  public List<Method> methodsByName(String name, String signature) {
    // On the changed path, both overloads filter _visibleMethods(), so a hidden inherited method
    // is not returned. An unmatched name yields an empty list.
    if (changeMethods()) {
      return _methodsByName(name, signature);
    } else {
      return JRWrapper.wrapMethods(jrVirtualMachine(), underlying().methodsByName(name, signature));
    }
  }

  public List<Method> methodsByName(String name) {
    if (changeMethods()) {
      return _methodsByName(name);
    } else {
      return JRWrapper.wrapMethods(jrVirtualMachine(), underlying().methodsByName(name));
    }
  }
  public List<Method> visibleMethods() {
    if (changeMethods()) {
      return _visibleMethods();
    } else {
      return JRWrapper.wrapMethods(jrVirtualMachine(), underlying().visibleMethods());
    }
  }

  public List<ReferenceType> nestedTypes() {

    // Outside Griffin mode, the JDI nested types of underlyingType() are filtered and mapped to
    // their latest versions. In Griffin mode, nested types are found by scanning all loaded
    // classes by name prefix.
    if (!jrVirtualMachine().isGriffin()) {
      ReferenceType type = underlyingType();

      List<ReferenceType> allClasses = jrVirtualMachine().underlying().allClasses();

      List<ReferenceType> srcNestedTypes = new ArrayList<ReferenceType>();
      for (ReferenceType t : type.nestedTypes()) {
        // Nested types with rebel class names are dropped before any mapping.
        if (!RebelConventions.isRebelClassName(t.name()))
          srcNestedTypes.add(t);
      }

      List<ReferenceType> nestedTypes = new ArrayList<ReferenceType>();
      for (ReferenceType nested : srcNestedTypes) {
        // Each nested type is replaced by its latest version, found in the class list fetched once
        // above. If the latest version differs and the original is redefinable, both are listed,
        // original first; if latest is the same object, it appears once.
        ReferenceType latest = jrVirtualMachine().latestType(nested, allClasses);
        if (latest != nested && jrVirtualMachine().isRedefineableType(nested)) {
          nestedTypes.add(nested);
        }
        nestedTypes.add(latest);
      }

      // when IDEA's PositionManagerImpl.findNested asks, narrow the list down for breakpoint placement
      if (Configuration.getInstance().getIDEType() == 4) {
        // Only lists with more than one entry are narrowed. The check that follows reads the stack
        // frame at index 3 of a fresh Throwable, counting up from this method at index 0.
        if (nestedTypes.size() > 1) {
          Throwable t = new Throwable();
          if ("com.intellij.debugger.engine.PositionManagerImpl".equals(t.getStackTrace()[3].getClassName()) && "findNested".equals(t.getStackTrace()[3].getMethodName())) {
            log.log("Fix nested classes for setting breakpoints under '" + underlying().name() + "'");
            // For an outer type with a rebel class name, removeAll drops every entry equal to a
            // source nested type, leaving only the differing latest versions. For other outer
            // types, just the filtered source list is returned.
            if (RebelConventions.isRebelClassName(underlying().name())) {
              nestedTypes.removeAll(srcNestedTypes);
            } else {
              nestedTypes = srcNestedTypes;
            }
          }
        }
      }

      return JRWrapper.wrapReferenceTypes(jrVirtualMachine(), nestedTypes);

    } else {
      List<ReferenceType> allClasses = jrVirtualMachine().underlying().allClasses();

      if (!RebelConventions.isVersionedClassName(underlying().name())) {

        List<ReferenceType> nestedTypes = new ArrayList<ReferenceType>();
        for (ReferenceType type : allClasses) {
          // The prefix test also matches deeper levels. For outer A, both A$B and A$B$C match,
          // while AB does not.
          if (type.name().startsWith(underlying().name() + "$") && !RebelConventions.isVersionedClassName(type.name())) {
            nestedTypes.add(type);
          }
        }

        return JRWrapper.wrapReferenceTypes(jrVirtualMachine(), nestedTypes);

      } else {
        List<ReferenceType> nestedTypes = new ArrayList<ReferenceType>();
        // For a versioned outer type, the prefix comes from its original name. Classes whose
        // original name equals it are skipped, which excludes the outer type's own versions.
        String name = RebelConventions.originalClassName(underlying().name());

        for (ReferenceType type : allClasses) {
          if (type.name().startsWith(name + "$") && !RebelConventions.originalClassName(type.name()).equals(name)) {
            nestedTypes.add(type);
          }
        }
        // This branch returns the latestTypes result directly, without passing it through
        // JRWrapper.wrapReferenceTypes.
        return jrVirtualMachine().latestTypes(nestedTypes);
      }
    }
  }

  /**
   * Source and class-file data are read from the wrapped type unchanged.
   */
  public String sourceDebugExtension() throws AbsentInformationException {
    return underlying().sourceDebugExtension();
  }

  public String sourceName() throws AbsentInformationException {
    return underlying().sourceName();
  }

  public List<String> sourceNames(String stratum) throws AbsentInformationException {
    return underlying().sourceNames(stratum);
  }

  public List<String> sourcePaths(String stratum) throws AbsentInformationException {
    return underlying().sourcePaths(stratum);
  }

  public byte[] constantPool() {
    return underlying().constantPool();
  }

  public int constantPoolCount() {
    return underlying().constantPoolCount();
  }

  /** 
   * instances
   */
  public List<ObjectReference> instances(long limit) {
    // Instances are looked up on the wrapped type, and the limit is passed straight to JDI.
    return JRWrapper.wrapObjectReferences(jrVirtualMachine(), underlying().instances(limit));
  }

  public int majorVersion() {
    return underlying().majorVersion();
  }

  public int minorVersion() {
    return underlying().minorVersion();
  }

  // ----------------------------------------------

  private static void _addVisibleFields(List<Field> fields, Set<String> seenFields, List<Field> result) {
    // Appends each field whose name is not yet in seenFields. Matching is by name only, so an
    // earlier field hides a later one of the same name whatever its type.
    for (Field field : fields) {
      String fieldName = field.name();
      if (!seenFields.contains(fieldName)) {
        result.add(field);
        seenFields.add(fieldName);
      }
    }
  }
  private List<InterfaceType> _interfaces() {
    // Class types report their implemented interfaces and interface types their superinterfaces.
    // Arrays keep every flag false in init(), so the _-prefixed callers of this cast never run for
    // them.
    return (this instanceof ClassType ? ((ClassType) this).interfaces() : ((InterfaceType) this).superinterfaces());
  }

  /**
   * The order of the calls sets precedence: declared fields first, then each interface's visible
   * fields, then the superclass's. An interface field therefore hides a superclass field with the
   * same name.
   */
  private List<Field> _visibleFields() {
    Set<String> seenFields = new HashSet<String>();
    List<Field> result = new ArrayList<Field>();
    _addVisibleFields(_fields(), seenFields, result);
    for (InterfaceType supertype : _interfaces()) {
      _addVisibleFields(supertype.visibleFields(), seenFields, result);
    }
    if (this instanceof ClassType) {
      ClassType superType = ((ClassType) this).superclass();
      if (superType != null)
        _addVisibleFields(superType.visibleFields(), seenFields, result);
    }
    return result;
  }

  private List<Field> _allFields() {
    // The LinkedHashSet keeps first-seen order and drops fields equal to one already added, so a
    // field reached through two interfaces appears once.
    Set<Field> fieldSet = new LinkedHashSet<Field>();
    fieldSet.addAll(_fields());
    for (InterfaceType supertype : _interfaces()) {
      fieldSet.addAll(supertype.allFields());
    }
    if (this instanceof ClassType) {
      ClassType superType = ((ClassType) this).superclass();
      if (superType != null)
        fieldSet.addAll(superType.allFields());
    }
    return new ArrayList<Field>(fieldSet);
  }

  private Field _fieldByName(String fieldName) {
    // The visible list is rebuilt on every call, so each lookup walks the supertypes again.
    for (Field field : _visibleFields()) {
      if (field.name().equals(fieldName)) {
        return field;
      }
    }
    return null;
  }

  private List<Field> _fields() {
    // The cached list is reused, except on Android, where it is rebuilt on every call.
    if (fields == null || jrVirtualMachine().isAndroid()) {
      fields = __fields();
    }
    return fields;
  }

  private List<Field> __fields() {
    if (jrVirtualMachine().isGriffin()) {
      return __fieldsGriffin();
    } else {
      return __fieldsRebel();
    }
  }



  /**
   * Drops members with Griffin member names and excludes serialVersionUID in both cases below. If
   * _jr$SID was already seen, serialVersionUID is skipped; otherwise its position among the kept
   * fields is recorded and that field is removed after the loop. Example: incoming
   * [serialVersionUID, x] sets sidIndex to 0, keeps [serialVersionUID, x], then ends with [x].
   */
  private List<Field> __fieldsGriffin() {
    List<Field> incoming = underlyingType().fields();
    List<Field> fields = new ArrayList<Field>(incoming.size());
    int index = 0;
    boolean hasSid = false;
    int sidIndex = -1;

    for (Field field : incoming) {
      if ("_jr$SID".equals(field.name())) {
        hasSid = true;
      }
      if (RebelConventions.isGriffinMemberName(field.name())) {
        continue;
      }
      if ("serialVersionUID".equals(field.name())) {
        if (hasSid) {
          continue;
        }
        sidIndex = index;
      }
      index++;
      fields.add(field);
    }
    if (sidIndex != -1) {
      fields.remove(sidIndex);
    }

    return JRWrapper.wrapFields(jrVirtualMachine(), fields);
  }

  private List<Field> __fieldsRebel() {
    DebuggerIntegration debuggerIntegration = jrVirtualMachine().getDebuggerIntegration();
    if (debuggerIntegration != null) {
      List<RebelFieldDescriptor> fieldList = debuggerIntegration.getDeclaredFields(underlyingType());
      if (fieldList != null) {
        @SuppressWarnings("unchecked")
        List<Field> fields = underlyingType().fields();
        Map<String, Field> fieldMap = new HashMap<String, Field>();
        for (Field field : fields) {
          fieldMap.put(field.name() + field.signature(), field);
        }

        List<Field> filteredFields = new ArrayList<Field>(fieldList.size());

        for (RebelFieldDescriptor fieldDescriptor : fieldList) {
          Field field = fieldMap.get(fieldDescriptor.getName() + fieldDescriptor.getDesc());
          boolean isVersioned = RebelConventions.isVersionedClassName(fieldDescriptor.getDeclaringType().name());
          Field actualField = isVersioned ? fieldDescriptor.getDeclaringType().fieldByName(fieldDescriptor.getName()) : field;
          Field proxyField = (isVersioned && fieldDescriptor.isUseProxyField() ? field : null);
          // Descriptors with no real field are logged and left out, so the result can be shorter
          // than the descriptor list.
          if (actualField == null) {
            log.log("field not found: " + fieldDescriptor.getDeclaringType().name() + " " + fieldDescriptor.getName() + fieldDescriptor.getDesc() + " " + fieldDescriptor.isUseProxyField());
            continue;
          }
          // The VM builds the wrapped field from the real field, the optional proxy field and the
          // descriptor's modifiers.
          filteredFields.add(jrVirtualMachine().field(actualField, proxyField, fieldDescriptor.getModifiers()));
        }
        return filteredFields;
      }
    }
    return JRWrapper.wrapFields(jrVirtualMachine(), underlyingType().fields());
  }


  private static void _addVisibleMethods(List<Method> methods, Set<String> seenMethods, List<Method> result) {
    // Dedupes on name plus signature. Overloads with different signatures are all kept, while an
    // inherited method matching one already added is hidden.
    for (Method method : methods) {
      if (!seenMethods.contains(method.name() + method.signature())) {
        result.add(method);
        seenMethods.add(method.name() + method.signature());
      }
    }
  }
  
  private List<Method> _visibleMethods() {
    Set<String> seenMethods = new HashSet<String>();
    List<Method> result = new ArrayList<Method>();
    // Declared methods are added unconditionally, even when two share a key, and only seed
    // seenMethods for the supertypes. Interfaces are merged before the superclass.
    for (Method method : _methods()) {
      seenMethods.add(method.name() + method.signature()); 
      result.add(method);
    }
    for (InterfaceType supertype : _interfaces()) {
      _addVisibleMethods(supertype.visibleMethods(), seenMethods, result);
    }
    if (this instanceof ClassType) {
      ClassType superType = ((ClassType) this).superclass();
      if (superType != null)
        _addVisibleMethods(superType.visibleMethods(), seenMethods, result);
    }
    return result;
  }

  private List<Method> _allMethods() {
    // Unlike _allFields, this uses a plain list, so a method inherited along several paths can
    // appear more than once. Here the superclass comes before the interfaces.
    List<Method> result = new ArrayList<Method>();
    result.addAll(_methods());
    if (this instanceof ClassType) {
      ClassType superType = ((ClassType) this).superclass();
      if (superType != null)
        result.addAll(superType.allMethods());
    }
    for (InterfaceType supertype : _interfaces()) {
      result.addAll(supertype.allMethods());
    }
    return result;
  }

  private List<Method> _methodsByName(String name) {
    List<Method> result = new ArrayList<Method>();
    for (Method m : _visibleMethods()) {
      if (m.name().equals(name))
        result.add(m);
    }
    return result;
  }

  private List<Method> _methodsByName(String name, String signature) {
    List<Method> result = new ArrayList<Method>();
    for (Method m : _visibleMethods()) {
      if (m.name().equals(name)) {
        if (m.signature().equals(signature)) {
          result.add(m);
        }
      }
    }
    return result;
  }

  private static Method _findMethodByName(ReferenceType type, String name, String signature) {
    // Searches only the methods declared by type, matching both name and signature, and returns
    // null when none matches.
    for (Method method : type.methods()) {
      if (method.name().equals(name) && method.signature().equals(signature))
        return method;
    }
    return null;
  }
  
  private List<Method> _methods() {
    // The declared-method cache is built once and, unlike _fields(), is not rebuilt on Android.
    if (methods == null) {
      methods = __methods();
    }
    return methods;
  }

  private List<Method> __methods() {
    if (jrVirtualMachine().isGriffin()) {
      return __methodsGriffin();
    } else {
      return __methodsRebel();
    }
  }

  private boolean isGriffinSyntheticConstructor(Method method) {
    // True only for a synthetic constructor with exactly one argument whose type name the VM
    // reports as a Griffin object, so the loop checks that single name.
    if (RebelConventions.isConstructor(method.name()) && method.isSynthetic()) {
      List<String> types = method.argumentTypeNames();
      if (types.size() != 1) {
        return false;
      }

      for (String type : types) {
        if (jrVirtualMachine().isGriffinObject(type)) {
          return true;
        }
      }
    }
    return false;
  }

  private List<Method> __methodsGriffin() {
    List<Method> incoming = underlyingType().methods();
    List<Method> methods = new ArrayList<Method>(incoming.size());
    // Drops methods with Griffin member names and the synthetic constructors matched above,
    // keeping the remaining order.
    for (Method method : incoming) {
      if (RebelConventions.isGriffinMemberName(method.name()) || isGriffinSyntheticConstructor(method)) {
        continue;
      }

      methods.add(method);
    }
    return JRWrapper.wrapMethods(jrVirtualMachine(), methods);
  }

  /**
   * Matches the integration's method descriptors to raw methods by name plus descriptor, as
   * __fieldsRebel does for fields. For a versioned declaring class, the real method is looked up
   * under the descriptor's versioned name and descriptor. The indexed method serves as proxy only
   * when isUseProxyMethod is set.
   */
  private List<Method> __methodsRebel() {
    DebuggerIntegration debuggerIntegration = jrVirtualMachine().getDebuggerIntegration();
    if (debuggerIntegration != null) {
      List<RebelMethodDescriptor> methods = debuggerIntegration.getDeclaredMethods(underlyingType());
      if (methods != null) {
        @SuppressWarnings("unchecked")
        List<Method> methodInfo = underlyingType().methods();
        Map<String, Method> methodMap = new HashMap<String, Method>();
        for (Method method : methodInfo) {
          methodMap.put(method.name() + method.signature(), method);
        }

        List<Method> filteredMethods = new ArrayList<Method>(methods.size());

        for (RebelMethodDescriptor md : methods) {
          Method method = methodMap.get(md.getName() + md.getDesc());
          boolean isVersioned = RebelConventions.isVersionedClassName(md.getDeclaringType().name());
          Method actualMethod;
          if (isVersioned) {
            actualMethod = _findMethodByName(md.getDeclaringType(), md.getVerName(), md.getVerDesc());

            // versioned constructors may keep their original name and descriptor
            if (actualMethod == null && RebelConventions.isVersionedConstructor(md.getVerName())) {
              actualMethod = _findMethodByName(md.getDeclaringType(), md.getName(), md.getDesc());
            }
          } else {
            actualMethod = method;
          }
          Method proxyMethod  = (isVersioned && md.isUseProxyMethod() ? method : null);
          // Descriptors with no real method are logged and left out, so the result can be shorter
          // than the descriptor list.
          if (actualMethod == null) {
            log.log("method not found: " + md.getDeclaringType().name() + " " + md.getName() + md.getDesc() + " " + md.getVerName() + md.getVerDesc() + " " + md.isUseProxyMethod());
            continue;
          }
          filteredMethods.add(jrVirtualMachine().method(actualMethod, proxyMethod, md.getModifiers()));
        }
        return filteredMethods;
      }
    }

    // This fallback reads methods from underlying() itself, whereas the field fallback reads from
    // underlyingType().
    return JRWrapper.wrapMethods(jrVirtualMachine(), underlying().methods());
  }

}
