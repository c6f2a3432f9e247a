/*
 * Presents a JDI reference type from the target VM so that a debugger sees a reloaded class as its
 * original class. Names are mapped back to their original form, and member lists are either
 * rebuilt or passed through from the wrapped type, depending on flags computed once per instance
 * by init(). When isGriffin() is true, the current type's members are filtered to drop generated
 * ones. Otherwise members are rebuilt from DebuggerIntegration descriptors and matched against the
 * proxy and versioned classes. Static field values come from the underlying JDI type, the proxy
 * type or DebuggerIntegration, and every result is rewrapped through JRWrapper or the VM before it
 * is returned.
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
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must also implement ClassType or InterfaceType, because the inherited-member helpers
 * cast this to one of the two.
 */
public abstract class JRReferenceType extends JRType implements ReferenceType {
  private static final Logger log = Logger.getLogger("rt");
  
  /**
   * These flags are computed only by init(); the protected accessors below call init() before
   * reading them, so fields must not be read directly.
   */
  private boolean changeFields;
  private boolean changeMethods;
  private boolean changeFieldAccess;
  private boolean changeMethodAccess;
  /**
   * Guards init() so that the flags are computed at most once per instance.
   */
  private boolean initialized;

  /**
   * When non-null, name() returns this value instead of deriving the name from the wrapped type.
   */
  private final String fakeName;
  
  /**
   * Declared-field cache filled by _fields(); volatile so that a list stored by one thread is
   * visible to readers in other threads.
   */
  private volatile List<Field> fields;
  /**
   * Declared-method cache filled once by _methods() and never cleared in this class.
   */
  private volatile List<Method> methods;

  /**
   * fakeName may be null, in which case name() maps the wrapped type's name.
   */
  public JRReferenceType(JRVirtualMachine virtualMachine, ReferenceType underlying, String fakeName) {
    super(virtualMachine, underlying);
    this.fakeName = fakeName;
  }

  public JRReferenceType(JRVirtualMachine virtualMachine, ReferenceType underlying) {
    this(virtualMachine, underlying, null);
  }
  
  /**
   * Array types skip the block, so all four flags stay false and every member query on an array
   * passes straight through to the wrapped type.
   */
  private synchronized void init() {
    if (!initialized) {
      boolean isArrayType = underlying() instanceof ArrayType;

      if (!isArrayType) {
        // A class is reloadable when it has a versioned name outside Griffin mode, or when the VM
        // reports it reloadable in either mode.
        boolean reloadableClass = (!jrVirtualMachine().isGriffin() && RebelConventions.isVersionedClassName(underlying().name())) || jrVirtualMachine().isReloadableType(underlying());
  
        // Example: handleFields() true, not Griffin, versioned name gives reloadableClass true, so
        // both changeFields and changeFieldAccess become true. In Griffin mode with a
        // non-reloadable class, changeFields is true but changeFieldAccess is false.
        changeFields = Configuration.getInstance().handleFields() && 
            (jrVirtualMachine().isGriffin() || reloadableClass); 
        changeMethods = Configuration.getInstance().handleMethods() && 
            (jrVirtualMachine().isGriffin() || reloadableClass);
  
        // Unlike the three other flags, field access gets no Griffin shortcut and needs a
        // reloadable class.
        changeFieldAccess = Configuration.getInstance().handleFields() && reloadableClass;
        changeMethodAccess = Configuration.getInstance().handleMethods() && 
            (jrVirtualMachine().isGriffin() || reloadableClass);
      }
      
      // Set last, inside the synchronized method, so that no other caller of init() can read the
      // flags before they are assigned.
      initialized = true;
    }
  }
  
  @Override
  public String name() {
    // An explicit fake name wins over any mapping.
    if (fakeName != null) {
      return fakeName;
    }
    
    // Versioned names are mapped back to the original class name, so all versions of a class
    // report the same name.
    return RebelConventions.originalClassName(super.name());
  }
  
  @Override
  public String toString() {
    // hack to avoid exceptions in eclipse
    if (underlying().getClass().getName().startsWith("org.eclipse")) {
      try {
        return name();
      }
      catch (Exception e) {
        // ignore everything
      }
    }
    return underlying().toString();
  }
  
  public String signature() {
    // The raw signature may carry the versioned class name, so it is normalised by TypeUtil before
    // it is returned.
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

  /**
   * Field access is redirected only once the VM has reloaded something; before that, getValue
   * reads directly from the wrapped type.
   */
  protected boolean changeFieldAccess() {
    init();
    return changeFieldAccess && jrVirtualMachine().hasReloaded();
  }

  /**
   * In Griffin mode method access is redirected without waiting for a reload.
   */
  protected boolean changeMethodAccess() {
    init();
    return changeMethodAccess && (jrVirtualMachine().isGriffin() || jrVirtualMachine().hasReloaded());
  }
  
  /**
   * Chooses the type whose declared shape is reported: the VM's current type in Griffin mode, the
   * proxy for a versioned class, or the wrapped type itself.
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
   * Same as underlyingType() except in Griffin mode, where the wrapped type itself is the proxy.
   */
  protected ReferenceType proxyType() {
    if (jrVirtualMachine().isGriffin()) {
      return underlying();
    } else if (RebelConventions.isVersionedClassName(underlying().name())) {
      return jrVirtualMachine().proxyType(underlying());
    } else {
      return underlying();
    }
  }

  @Override
  protected ReferenceType underlying() {
    return (ReferenceType)super.underlying();
  }
  
  /**
   * Each of the four field queries uses the rebuilt list when changeFields() holds, and otherwise
   * wraps the wrapped type's answer.
   */
  public List<Field> allFields() {
    return changeFields() ? _allFields() : JRWrapper.wrapFields(jrVirtualMachine(), underlying().allFields());
  }

  public Field fieldByName(String name) {
    return changeFields() ? _fieldByName(name) : JRWrapper.wrap(jrVirtualMachine(), underlying().fieldByName(name));
  }

  public List<Field> fields() {
    return changeFields() ? _fields() : JRWrapper.wrapFields(jrVirtualMachine(), underlying().fields());
  }

  public List<Field> visibleFields() {
    return changeFields() ? _visibleFields() : JRWrapper.wrapFields(jrVirtualMachine(), underlying().visibleFields());
  }

  public List<Location> allLineLocations() throws AbsentInformationException {
    // Uses the VM's default stratum and a null source name, so locations from every source are
    // included.
    return allLineLocations(jrVirtualMachine().getDefaultStratum(), null);
  }

  public List<Location> allLineLocations(String stratum, String sourceName) throws AbsentInformationException {
    List<Location> locations = underlying().allLineLocations(stratum, sourceName);
    // Filtering is applied only when the stratum is null; when a stratum is named, its locations
    // are returned unchanged.
    if (stratum == null) {
      locations = StackFrameUtil.filterJRebelledStringNumbers(locations);
    }
    return JRWrapper.wrapLocations(jrVirtualMachine(), locations);
  }

  public List<Location> locationsOfLine(int lineNumber) throws AbsentInformationException{
    return locationsOfLine(jrVirtualMachine().getDefaultStratum(), null, lineNumber);
  }

  public List<Location> locationsOfLine(String stratum, String sourceName, int lineNumber) throws AbsentInformationException {
    return JRWrapper.wrapLocations(jrVirtualMachine(), underlying().locationsOfLine(stratum, sourceName, lineNumber));
  }

  public List<String> availableStrata() {
    // Strata, class object, generic signature and modifiers come from underlyingType(), while
    // source, status and constant-pool queries below use the wrapped type directly.
    return underlyingType().availableStrata();
  }

  public ClassLoaderReference classLoader() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().classLoader());
  }

  public ClassObjectReference classObject() {
    return JRWrapper.wrap(jrVirtualMachine(), underlyingType().classObject());
  }

  public int compareTo(ReferenceType o) {
    // The argument is unwrapped so that both sides of the comparison are raw JDI types.
    return underlying().compareTo(JRWrapper.unwrap(o));
  }

  public String defaultStratum() {
    return underlying().defaultStratum();
  }

  public boolean failedToInitialize() {
    return underlying().failedToInitialize();
  }

  public Value getValue(Field field) {
    // A single read is routed through getValues with a one-element list, and the passed field is
    // then looked up in the returned map.
    if (changeFieldAccess()) {
      return getValues(Arrays.asList(field)).get(field);
    } else {
      return JRWrapper.wrap(jrVirtualMachine(), underlying().getValue(JRWrapper.unwrap(field)));
    }
  }

  public Map<Field, Value> getValues(List<? extends Field> fields) {
    // The path is chosen per call by VM mode; each path applies its own changeFieldAccess() check.
    if (jrVirtualMachine().isGriffin()) {
      return getValuesGriffin(fields);
    } else {
      return getValuesRebel(fields);
    }
  }
  
  private Map<Field, Value> getValuesGriffin(List<? extends Field> fields) {
    Map<Field, Value> map = new HashMap<Field, Value>();
    DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration(); 
    // With redirected access and a DebuggerIntegration present, each field is read separately with
    // a null object argument; when DebuggerIntegration is absent, the else branch reads through
    // the wrapped type instead.
    if (changeFieldAccess() && di != null) {
      List<? extends Field> unwrapped = JRWrapper.unwrapFields(fields);  
      
      for (Field f : unwrapped) {
        Value v = di.getFieldValue(null, f);
        map.put(f, v);
      }
    } else {
      map.putAll(underlying().getValues(JRWrapper.unwrapFields(fields)));
    }
    
    // Keys and values are rewrapped so that callers never receive raw JDI objects.
    Map<Field, Value> result = new HashMap<Field, Value>();
    for (Map.Entry<Field, Value> e : map.entrySet()) {
      result.put(JRWrapper.wrap(jrVirtualMachine(), e.getKey()), JRWrapper.wrap(jrVirtualMachine(), e.getValue()));
    }
    
    return result;
  }

  /**
   * targetFields maps each resolved target field back to the field the caller asked for, so
   * results can be keyed by the caller's fields again.
   */
  public Map<Field, Value> getValuesRebel(List<? extends Field> fields) {
    Map<Field, Value> map = new HashMap<Field, Value>();
    if (changeFieldAccess()) {
      Map<Field, Field> targetFields = VmUtil.getTargetFields(fields);
      List<Field> unwrapped = new ArrayList<Field>(targetFields.keySet());
      List<Field> proxyFields = new ArrayList<Field>();
      List<Field> verFields = new ArrayList<Field>();
      for (Field f : unwrapped) {
        // Fields declared in a versioned class need DebuggerIntegration; all others are fields of
        // the proxy and can be read through JDI.
        if (RebelConventions.isVersionedClassName(f.declaringType().name())) { // can be proxy 
          verFields.add(f);            
        } else { // is proxy field 
          proxyFields.add(f);
        }
      }

      // Proxy fields are read in one batch from proxyType(), and each key is translated back to
      // the requested field.
      Map<Field, Value> tmp = proxyType().getValues(proxyFields); 
      for (Map.Entry<Field, Value> e : tmp.entrySet()) {
        map.put(targetFields.get(e.getKey()), e.getValue());
      }

      DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration(); 
      // Without DebuggerIntegration the versioned fields are not read at all, so they are absent
      // from the returned map.
      if (di != null) {
        for (Field f : verFields) {
          Value v = di.getFieldValue(null, f);
          map.put(targetFields.get(f), v);
        }
      }
    } else {
      // Before any reload, or for non-reloadable types, this reads the unwrapped fields directly
      // from the wrapped type.
      map.putAll(underlying().getValues(JRWrapper.unwrapFields(fields)));
    }
    
    // Keys and values are rewrapped so that callers never receive raw JDI objects.
    Map<Field, Value> result = new HashMap<Field, Value>();
    for (Map.Entry<Field, Value> e : map.entrySet()) {
      result.put(JRWrapper.wrap(jrVirtualMachine(), e.getKey()), JRWrapper.wrap(jrVirtualMachine(), e.getValue()));
    }
    
    return result;
  }

  public String genericSignature() {
    return TypeUtil.fixGenericSig(underlyingType().genericSignature());
  }

  public int modifiers() {
    return underlyingType().modifiers();
  }

  public boolean isAbstract() {
    return underlyingType().isAbstract();
  }

  public boolean isFinal() {
    return underlyingType().isFinal();
  }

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

  public List<Method> allMethods() {
    return changeMethods() ? _allMethods() : JRWrapper.wrapMethods(jrVirtualMachine(), underlying().allMethods());
  }

  public List<Method> methods() {
    return changeMethods() ? _methods() : JRWrapper.wrapMethods(jrVirtualMachine(), underlying().methods());
  }

  public List<Method> methodsByName(String name, String signature) {
    return changeMethods() ? _methodsByName(name, signature) : JRWrapper.wrapMethods(jrVirtualMachine(), underlying().methodsByName(name, signature));
  }

  public List<Method> methodsByName(String name) {
    return changeMethods() ? _methodsByName(name) : JRWrapper.wrapMethods(jrVirtualMachine(), underlying().methodsByName(name));
  }

  public List<Method> visibleMethods() {
    return changeMethods() ? _visibleMethods() : JRWrapper.wrapMethods(jrVirtualMachine(), underlying().visibleMethods());
  }

  public List<ReferenceType> nestedTypes() {
    // In Griffin mode nested types are found by scanning every loaded class for the name prefix
    // "outer$", not through JDI's nestedTypes().
    if (jrVirtualMachine().isGriffin()) {
      List<ReferenceType> allTypes = jrVirtualMachine().underlying().allClasses();
      
      // Example: for wrapped type a.B, the class a.B$C is kept and any versioned class names are
      // dropped.
      if (!RebelConventions.isVersionedClassName(underlying().name())) {
        List<ReferenceType> result = new ArrayList<ReferenceType>();
        for (ReferenceType rt : allTypes) {
          if (rt.name().startsWith(underlying().name() + "$") && !RebelConventions.isVersionedClassName(rt.name())) {
            result.add(rt);
          }
        }
        return JRWrapper.wrapReferenceTypes(jrVirtualMachine(), result);            
      } else {
        List<ReferenceType> filtered = new ArrayList<ReferenceType>();
        
        // For a versioned outer type, the prefix comes from its original name, and classes whose
        // original name equals it are excluded, which removes the versions of the outer type
        // itself; latestTypes then resolves what remains.
        String originalClassName = RebelConventions.originalClassName(underlying().name());
        for (ReferenceType rt : allTypes) {
          if (rt.name().startsWith(originalClassName + "$") && !RebelConventions.originalClassName(rt.name()).equals(originalClassName)) {
            filtered.add(rt);
          }
        }
        return jrVirtualMachine().latestTypes(filtered);            
      }
    } else {
      ReferenceType targetType = underlyingType();
      List<ReferenceType> allTypes = jrVirtualMachine().underlying().allClasses();
      List<ReferenceType> nestedTypes = new ArrayList<ReferenceType>();
      // Classes with rebel names are removed from the nested list of the proxy or target type.
      for (ReferenceType rt : targetType.nestedTypes()) {
        if (!RebelConventions.isRebelClassName(rt.name())) {
          nestedTypes.add(rt);
        }
      }
      List<ReferenceType> result = new ArrayList<ReferenceType>();
      for (ReferenceType rt : nestedTypes) {
        // Each nested type is replaced by its latest version; when that differs and the old type
        // is redefineable, the old one is kept too and placed before the latest.
        ReferenceType latest = jrVirtualMachine().latestType(rt, allTypes);
        if (latest != rt && jrVirtualMachine().isRedefineableType(rt)) {
          result.add(rt);
        }
        result.add(latest);
      }

      // When the configured IDE type is 4 and several entries were produced, the stack is
      // inspected: frame 0 is this method, so frame 3 is the caller three calls up.
      if (Configuration.getInstance().getIDEType() == 4 && result.size() > 1) {
        Throwable t = new Throwable();
        // Only when that caller is the specific class and method named here is the list trimmed.
        if ("com.intellij.debugger.engine.PositionManagerImpl".equals(t.getStackTrace()[3].getClassName()) && "findNested".equals(t.getStackTrace()[3].getMethodName())) {
          log.log("Fix nested classes for setting breakpoints under '" + underlying().name() + "'");
          // For a rebel-named outer type only the replacement versions remain; otherwise only the
          // original nested types are returned.
          if (RebelConventions.isRebelClassName(underlying().name())) {
            result.removeAll(nestedTypes);
          } else {
            result = nestedTypes;
          }
        }
      }
      
      return JRWrapper.wrapReferenceTypes(jrVirtualMachine(), result);
    }
  }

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

  public List<ObjectReference> instances(long maxInstances) {
    return JRWrapper.wrapObjectReferences(jrVirtualMachine(), underlying().instances(maxInstances));
  }

  public int majorVersion() {
    return underlying().majorVersion();
  }

  public int minorVersion() {
    return underlying().minorVersion();
  }
  
  // ----------------------------------------------

  private static void _addVisibleFields(List<Field> newFields, Set<String> names, List<Field> resultFields)
  {
    Iterator<Field> iter = newFields.iterator();
    while (iter.hasNext()) {
        Field field = iter.next();
        String name = field.name();
        if (! names.contains(name)) {
            resultFields.add(field);
            names.add(name);
        }
    }
  }

  private List<InterfaceType> _interfaces() {
    // Array types never reach this cast, because their flags stay false and the rebuilt-member
    // helpers are not called for them.
    if (this instanceof ClassType) {
      return ((ClassType)this).interfaces();
    } else {
      return ((InterfaceType)this).superinterfaces();
    }
  }
  
  /**
   * Sources are searched in order: declared fields, then interfaces, then superclass. Example: a
   * declared field x hides a superclass field x.
   */
  private List<Field> _visibleFields() { 
    HashSet<String> fieldNames = new HashSet<String>();
    List<Field> visibleFields = new ArrayList<Field>();
    _addVisibleFields(_fields(), fieldNames, visibleFields);

    Iterator<InterfaceType> interfaces = _interfaces().iterator();
    while (interfaces.hasNext()) {
      InterfaceType inter = interfaces.next();
      _addVisibleFields(inter.visibleFields(), fieldNames, visibleFields);
    }

    if (this instanceof ClassType) {
      ClassType superclass = ((ClassType)this).superclass();
      if (superclass != null) {
        _addVisibleFields(superclass.visibleFields(), fieldNames, visibleFields);
      }
    }
    
    return visibleFields;
  }
  
  private List<Field> _allFields() {
    // The LinkedHashSet drops duplicates by equality and keeps insertion order; unlike visible
    // fields, same-named fields from different types are all kept.
    Set<Field> resultSet = new LinkedHashSet<Field>();
    resultSet.addAll(_fields());

    Iterator<InterfaceType> interfaces = _interfaces().iterator();
    while (interfaces.hasNext()) {
      InterfaceType inter = interfaces.next();
      resultSet.addAll(inter.allFields());
    }

    if (this instanceof ClassType) {
      ClassType superclass = ((ClassType)this).superclass();
      if (superclass != null) {
        resultSet.addAll(superclass.allFields());
      }
    }
    return new ArrayList<Field>(resultSet);
  }

  private Field _fieldByName(String name) {
    // Returns the first visible field with that name, so a declared field shadows an inherited
    // one; returns null if none matches.
    Iterator<Field> iter = _visibleFields().iterator();
    while (iter.hasNext()) {
      Field field = iter.next();
      if (field.name().equals(name)) {
        return field;
      }
    }
    return null;
  }
  
  private List<Field> _fields() {
    // On Android the list is rebuilt on every call instead of being cached.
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
  
  private List<Field> __fieldsGriffin() {
    // Fields are taken from the VM's current type, because underlyingType() resolves to it in
    // Griffin mode.
    List<Field> sourceFields = underlyingType().fields();
    List<Field> result = new ArrayList<Field>(sourceFields.size());
    
    int i = 0;
    
    boolean generatedSVUID = false;
    int svuidIndex = -1;
    
    for (Field f : sourceFields) {
      
      if ("_jr$SID".equals(f.name())) {
        generatedSVUID = true;
      }
      
      // Members with Griffin-reserved names are skipped before they reach the result.
      if (RebelConventions.isGriffinMemberName(f.name())) {
        continue;
      }
      
      // serialVersionUID is skipped outright if _jr$SID came before it; otherwise its position in
      // result is recorded.
      if ("serialVersionUID".equals(f.name())) {
        if (generatedSVUID == true) {
          continue;
        } else {
          svuidIndex = i;
        }
      }
      
      // i counts only entries added to result, so svuidIndex is a position in result, which the
      // removal after the loop depends on.
      i++;
      result.add(f);
    }
    
    if (svuidIndex != -1) {
      result.remove(svuidIndex);
    }
    
    return JRWrapper.wrapFields(jrVirtualMachine(), result);
  }
  
  private List<Field> __fieldsRebel() {
    DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
    if (di != null) {
      // Descriptors describe the declared fields as seen after reloading; a null
      // DebuggerIntegration or null descriptor list falls back to the plain proxy fields.
      List<RebelFieldDescriptor> descs = di.getDeclaredFields(underlyingType());
      
      if (descs != null) {
        List<Field> proxyFields = underlyingType().fields();
        Map<String,Field> proxyFiledMap = new HashMap<String, Field>();
        for (Field f : proxyFields) {
          // Proxy fields are keyed by name plus signature, for example a field count of type int
          // gives the key countI, and descriptors are matched the same way.
          proxyFiledMap.put(f.name() + f.signature(), f);
        }

        List<Field> result = new ArrayList<Field>(descs.size());
        for (RebelFieldDescriptor fd : descs) {
  
          Field proxyField = proxyFiledMap.get(fd.getName() + fd.getDesc());
          
          boolean isVersioned = RebelConventions.isVersionedClassName(fd.getDeclaringType().name());
          
          // For a versioned declaring type, the field is looked up by name in that class, and the
          // proxy field is kept as a second reference only when the descriptor says to use it.
          Field targetField = isVersioned ? fd.getDeclaringType().fieldByName(fd.getName()) : proxyField;
          Field targetProxyFiled = isVersioned && fd.isUseProxyField() ? proxyField : null;
  
          // Descriptors with no matching field are logged and dropped rather than failing the
          // whole list.
          if (targetField == null) {
            log.log("field not found: " + fd.getDeclaringType().name() + " " + fd.getName() + fd.getDesc() + " " + fd.isUseProxyField());
            continue;
          }

          // The VM builds the field from the target, the optional proxy field and the descriptor's
          // modifiers, rather than through JRWrapper.
          result.add(jrVirtualMachine().field(targetField, targetProxyFiled, fd.getModifiers()));
        }
        return result;
      }
    }
    return JRWrapper.wrapFields(jrVirtualMachine(), underlyingType().fields());
  }
  
  // ----------------------------------------------
  
  private static void _addVisibleMethods(List<Method> inheritedMethods, Set<String> nameAndSignatures, List<Method> resultMethods) {
    Iterator<Method> iter = inheritedMethods.iterator();
    while (iter.hasNext()) {
        Method inheritedMethod = iter.next();
        if (! nameAndSignatures.contains(inheritedMethod.name() + inheritedMethod.signature())) {
            resultMethods.add(inheritedMethod);
            nameAndSignatures.add(inheritedMethod.name() + inheritedMethod.signature());
        }
    }
  }

  /**
   * Declared methods are all added first without a duplicate check, then interfaces, then
   * superclass, each filtered by name plus signature.
   */
  private List<Method> _visibleMethods() {
      Set<String> namesAndSignatures = new HashSet<String>();
      List<Method> visibleMethods = new ArrayList<Method>();
 
      Iterator<Method> iter = _methods().iterator();
      while (iter.hasNext()) {
        Method method = iter.next();
        namesAndSignatures.add(method.name() + method.signature());
        visibleMethods.add(method);
      }

      Iterator<InterfaceType> interfaces = _interfaces().iterator();
      while (interfaces.hasNext()) {
        InterfaceType inter = interfaces.next();
        _addVisibleMethods(inter.visibleMethods(), namesAndSignatures, visibleMethods);
      }

      if (this instanceof ClassType) {
        ClassType superclass = ((ClassType)this).superclass();
        if (superclass != null) {
          _addVisibleMethods(superclass.visibleMethods(), namesAndSignatures, visibleMethods);
        }
      }
      
      return visibleMethods;
  }

  /**
   * The order differs from _allFields: declared methods first, then superclass, then interfaces,
   * with duplicates removed by equality.
   */
  private List<Method> _allMethods() {
    Set<Method> resultSet = new LinkedHashSet<Method>(_methods());
      
    if (this instanceof ClassType) {
      ClassType superclass = ((ClassType)this).superclass();
      if (superclass != null) {
        resultSet.addAll(superclass.allMethods());
      }
    }
    for (InterfaceType inter : _interfaces()) {
      resultSet.addAll(inter.allMethods());
    }
    return new ArrayList<Method>(resultSet);
  }

  /**
   * Filters the visible list, so an inherited method overridden by a declared one with the same
   * signature is not returned.
   */
  private List<Method> _methodsByName(String name) {
    List<Method> elements = new ArrayList<Method>();
    Iterator<Method> iter = _visibleMethods().iterator();
    while (iter.hasNext()) {
      Method method = iter.next();
      if (method.name().equals(name)) {
        elements.add (method);
      }
    }
    return elements;
  }

  private List<Method> _methodsByName(String name, String signature) {
    List<Method> elements = new ArrayList<Method>();
    Iterator<Method> iter = _visibleMethods().iterator();
    while (iter.hasNext()) {
      Method method = iter.next();
      if (method.name().equals(name) && method.signature().equals(signature)) {
        elements.add (method);
      }
    }
    return elements;
  }

  /**
   * Searches only methods declared on rt, which is the raw declaring type from a descriptor, and
   * returns the first exact name and signature match or null.
   */
  private static Method _findMethodByName(ReferenceType rt, String name, String signature) {
    Iterator<Method> methods = rt.methods().iterator();
    while (methods.hasNext()) {
      Method method = methods.next();
      if (method.name().equals(name) && method.signature().equals(signature)) {
        return method;
      }
    }
    return null;
  }

  private List<Method> _methods() {
    // Cached after the first build; unlike _fields(), this is not refreshed on Android.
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
  
  private boolean isGriffinSyntheticConstructor(Method m) {
    // Matches a synthetic constructor with exactly one parameter whose type name the VM identifies
    // as a Griffin object.
    if (RebelConventions.isConstructor(m.name()) && m.isSynthetic()) {
      // does it have one parameter which is instance of griffin object
      List<String> args = m.argumentTypeNames();
      if (args.size() != 1) {
        return false;
      }
      for (String s : args) {
        if (jrVirtualMachine().isGriffinObject(s))
          return true;
      }
    }
    
    return false;
  }
  
  private List<Method> __methodsGriffin() {
    // Methods come from the VM's current type, minus Griffin-reserved names and the synthetic
    // constructors found above.
    List<Method> sourceMethods = underlyingType().methods();
    List<Method> result = new ArrayList<Method>(sourceMethods.size());
    for (Method m : sourceMethods) {
      if (RebelConventions.isGriffinMemberName(m.name()) || isGriffinSyntheticConstructor(m)) {
        continue;
      }
      result.add(m);
    }
      
    return JRWrapper.wrapMethods(jrVirtualMachine(), result);
  }

  private List<Method> __methodsRebel() {
    DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
    if (di != null) {
      // A null DebuggerIntegration or null descriptor list falls back to the plain methods
      // returned after the loop.
      List<RebelMethodDescriptor> descs = di.getDeclaredMethods(underlyingType());
      
      if (descs != null) {
        List<Method> proxyMethods = underlyingType().methods();
        Map<String,Method> proxyMethodMap = new HashMap<String, Method>();
        for (Method m : proxyMethods) {
          proxyMethodMap.put(m.name() + m.signature(), m);
        }

        List<Method> result = new ArrayList<Method>(descs.size());
        for (RebelMethodDescriptor md : descs) {
          Method proxyMethod = proxyMethodMap.get(md.getName() + md.getDesc());
          
          boolean isVersioned = RebelConventions.isVersionedClassName(md.getDeclaringType().name());

          Method targetMethod;
          if (isVersioned) {
            // A versioned class declares the method under its versioned name and descriptor.
            targetMethod = _findMethodByName(md.getDeclaringType(), md.getVerName(), md.getVerDesc());
          
            // If a versioned constructor is not found under its versioned name, the search is
            // retried with the plain name and descriptor.
            if (targetMethod == null && RebelConventions.isVersionedConstructor(md.getVerName())) {
              targetMethod = _findMethodByName(md.getDeclaringType(), md.getName(), md.getDesc());
            }
          } else {
            targetMethod = proxyMethod;
          }
          
          // The proxy method is attached only for versioned methods whose descriptor asks for it.
          Method targetProxyMethod = isVersioned && md.isUseProxyMethod() ? proxyMethod : null;

          // Unmatched descriptors are logged with both name pairs and skipped.
          if (targetMethod == null) {
            log.log("method not found: " + md.getDeclaringType().name() + " " + md.getName() + md.getDesc() + " " + 
                md.getVerName() + md.getVerDesc() + " " + md.isUseProxyMethod());
            continue;
          }

          // The VM builds the method from the target, the optional proxy method and the
          // descriptor's modifiers.
          result.add(jrVirtualMachine().method(targetMethod, targetProxyMethod, md.getModifiers()));
        }
        return result;
      }
    }
    // This fallback reads the methods of the wrapped type itself, whereas the descriptor path
    // above used underlyingType().
    return JRWrapper.wrapMethods(jrVirtualMachine(), underlying().methods());
  }
}
