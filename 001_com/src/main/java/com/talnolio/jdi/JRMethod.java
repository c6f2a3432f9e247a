/*
 * Wraps a debugger Method so that names, signatures, argument lists, local variables and line
 * locations look like those of the source class rather than the versioned form. The constructor
 * works everything out once: the name to show, flags for special static methods, versioned
 * constructors and a leading 'that' parameter, and whether the proxy type was redefined. Those
 * flags then steer the accessors, which drop the first argument or variable where needed, while
 * locationsMethod() picks the method that line data is read from. Results are wrapped again
 * through JRWrapper, so callers keep seeing wrapper objects.
 */
package com.talnolio.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.Type;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.StackFrameUtil;
import com.talnolio.jdi.util.TypeUtil;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * This class mimics {@link Method} for JRebel's needs.
 */
public class JRMethod extends JRTypeComponent implements Method {

  /**
   * Name shown to callers: the original method name when versioned types are hidden, otherwise the
   * raw name.
   */
  private final String name;
  private final String signature;
  /**
   * This flag and rebelVersionedCtor are set only when versioned types are hidden and isGriffin()
   * is false; in every other case they keep their false default.
   */
  private boolean rebelStaticMethod;
  private boolean rebelVersionedCtor;
  private final boolean isVersioned;
  /**
   * True when the method carries an extra leading 'that' parameter that the argument and variable
   * lists must hide.
   */
  private final boolean hasThat;
  /**
   * Computed only for versioned methods; together with proxyMethod it decides whether locations
   * come from the proxy.
   */
  private boolean isProxyRedefined;

  private int modifiers;         // modifiers, e.g. public, final, static...
  /**
   * Set only by the four-argument constructor; when true, modifiers() and isStatic() ignore the
   * underlying method's own flags.
   */
  private boolean hasModifiers;  // true if the modifiers were given explicitly

  private Method proxyMethod; // the corresponding proxy method (if any)

  public JRMethod(JRVirtualMachine virtualMachine, Method underlying) {
    super(virtualMachine, underlying);

    // fix method name if this is a versioned method
    String methodName = underlying().name();
    String className = underlying().declaringType().name();

    // Derived from the declaring class name, not from the method name.
    isVersioned = RebelConventions.isVersionedClassName(className);

    if (Configuration.getInstance().dontExposeVersionedTypes()) {
      this.name = RebelConventions.originalMethodName(methodName);
      // check for special static methods
      rebelStaticMethod =
        (!virtualMachine.isGriffin() && RebelConventions.isStaticMethodName(methodName)) ? true : false;
      
      rebelVersionedCtor =
        (!virtualMachine.isGriffin() && RebelConventions.isVersionedConstructor(methodName)) ? true : false;
    } else {
      this.name = methodName;
    }
    
    if (isVersioned) {
      // Looks up the proxy type of the versioned declaring class and asks the VM whether that type
      // can be redefined.
      isProxyRedefined = jrVirtualMachine().isRedefineableType(
	jrVirtualMachine().proxyType(underlying().declaringType()));      
    }
    
    hasThat = 
      (Configuration.getInstance().fixThat() && !virtualMachine.isGriffin() && RebelConventions.hasThat(className, methodName)) ? true : false;

    // fix signature for versioned ctors and for signatures that have 'that' as their first argument
    if (hasThat || rebelVersionedCtor) {
      this.signature = TypeUtil.removeFirstArgument(underlying().signature());
    } else {
      this.signature = underlying().signature();
    }
  }

  /**
   * Version of the constructor that includes a proxy method and explicit modifiers.
   */
  public JRMethod(JRVirtualMachine virtualMachine, Method underlying, Method proxyMethod, int modifiers) {
    // Runs the full name and flag setup first; the explicit fields are set after it.
    this(virtualMachine, underlying);
    this.hasModifiers = true;
    this.proxyMethod = proxyMethod;
    this.modifiers = modifiers;
  }


  @Override
  public String name() {
    return name;
  }

  @Override
  public boolean isStatic() {
    // For versioned methods without explicit modifiers, whether the method is static comes from
    // the method-name convention rather than the underlying flags.
    if (!jrVirtualMachine().isGriffin() && isVersioned && !hasModifiers) {
      return rebelStaticMethod;
    } else {
      return super.isStatic();
    }
  }
 
  @Override
  public String signature() {
    return TypeUtil.fixMethodDesc(signature);
  }

  @Override
  public String genericSignature() {
    return TypeUtil.fixMethodGenericSig(super.genericSignature());
  }

  @Override
  public int modifiers() {
    if (hasModifiers) {
      return modifiers;
    } else {
      return underlying().modifiers();
    }
  }

  public boolean isVersionedMethod() {
    return isVersioned;
  }

  public Method proxyMethod() {
    return proxyMethod;
  }

  @Override
  protected Method underlying() {
    return (Method) super.underlying();
  }

  @Override
  public int compareTo(Method o) {
    // The other side is unwrapped, so both compared objects are raw Method instances.
    return underlying().compareTo(JRWrapper.unwrap(o));
  }

  /**
   * The proxy method supplies line data only when one was given and its type is redefineable;
   * otherwise the underlying method is used.
   */
  private Method locationsMethod() {
    return (proxyMethod != null && isProxyRedefined) ? proxyMethod : underlying(); 
  }
  
  @Override
  public List<Location> allLineLocations() throws AbsentInformationException {
    // Line numbers that match StackFrameUtil's filter are removed before wrapping.
    return JRWrapper.wrapLocations(jrVirtualMachine(), StackFrameUtil.filterJRebelledStringNumbers(locationsMethod().allLineLocations()));
  }

  @Override
  public List<Location> allLineLocations(String stratum, String sourceName) throws AbsentInformationException {
    List<Location> locations = locationsMethod().allLineLocations(stratum, sourceName);
    // Filtering applies only to the default stratum (null); locations from a named stratum pass
    // through unchanged.
    if (stratum == null) {
      locations = StackFrameUtil.filterJRebelledStringNumbers(locations);  
    } 
    return JRWrapper.wrapLocations(jrVirtualMachine(), locations);
  }

  @Override
  public List<String> argumentTypeNames() {
    // Copied, so removing entries does not touch the underlying method's list.
    List<String> names = new ArrayList<String>(underlying().argumentTypeNames());
    if ((hasThat || rebelVersionedCtor) && !names.isEmpty()) {
      names.remove(0);
    }
    // replace versioned class names
    for (int i = 0; i < names.size(); i++) {
      // Each remaining name is mapped back to its original class name, so a three-name list that
      // loses 'that' comes back as two translated names.
      names.set(i, RebelConventions.originalClassName(names.get(i)));
    }
    return names;
  }

  @Override
  public List<Type> argumentTypes() throws ClassNotLoadedException {
    List<Type> nestedTypes = new ArrayList<Type>(underlying().argumentTypes());
    if ((hasThat || rebelVersionedCtor) && !nestedTypes.isEmpty()) {
      nestedTypes.remove(0);
    }
    // todo: replace versioned class names
    return JRWrapper.wrapTypes(jrVirtualMachine(), nestedTypes);
  }

  @Override
  public List<LocalVariable> arguments() throws AbsentInformationException {
    List<LocalVariable> locals = new ArrayList<LocalVariable>(underlying().arguments());
    // For a versioned constructor the first entry is always dropped; for a 'that' method it is
    // dropped only if the first argument is really named "that".
    if (!locals.isEmpty() && (rebelVersionedCtor || (hasThat && "that".equals(locals.get(0).name())))) {
      locals.remove(0);
    }
    return JRWrapper.wrapLocalVariables(jrVirtualMachine(), locals);
  }

  @Override
  public byte[] bytecodes() {
    return underlying().bytecodes();
  }

  @Override
  public boolean isAbstract() {
    return Modifier.isAbstract(modifiers());
  }

  @Override
  public boolean isDefault() {
    // Every test reads modifiers(), so explicit modifiers from the four-argument constructor take
    // part.
    return !Modifier.isAbstract(modifiers())
        && !Modifier.isStatic(modifiers())
        && !Modifier.isPrivate(modifiers())
        && declaringType() instanceof InterfaceType;
  }

  @Override
  public boolean isBridge() {
    // Tests one bit of modifiers() instead of asking the underlying method, so explicit modifiers
    // apply here too.
    return (0x00000040 & modifiers()) != 0;
  }

  @Override
  public boolean isConstructor() {
    // Uses the name shown to callers, so convention-named methods count as constructors even when
    // the underlying method does not.
    if (RebelConventions.isConstructor(name) || RebelConventions.isVersionedConstructor(name)) {
      return true ;
    }
    return underlying().isConstructor();
  }

  @Override
  public boolean isNative() {
    return Modifier.isNative(modifiers());
  }

  @Override
  public boolean isObsolete() {
    return underlying().isObsolete();
  }

  @Override
  public boolean isStaticInitializer() {
    // Same approach as isConstructor: a convention-named method counts as a static initializer
    // before the underlying answer is consulted.
    if (RebelConventions.isStaticIntializer(name) || RebelConventions.isClinitMethodName(name)) {
      return true;
    }
    return underlying().isStaticInitializer();
  }

  @Override
  public boolean isSynchronized() {
    return Modifier.isSynchronized(modifiers());
  }

  @Override
  public boolean isVarArgs() {
    return (0x00000080 & modifiers()) != 0;
  }

  @Override
  public Location location() {
    // The entry location is moved to the first location that StackFrameUtil does not treat as
    // generated.
    return JRWrapper.wrap(jrVirtualMachine(), StackFrameUtil.findFirstNonGeneratedLocation(locationsMethod().location()));
  }

  @Override
  public Location locationOfCodeIndex(long codeIndex) {
    return JRWrapper.wrap(jrVirtualMachine(), locationsMethod().locationOfCodeIndex(codeIndex));
  }

  @Override
  public List<Location> locationsOfLine(int lineNumber) throws AbsentInformationException {
    return JRWrapper.wrapLocations(jrVirtualMachine(), locationsMethod().locationsOfLine(lineNumber));
  }

  @Override
  public List<Location> locationsOfLine(String stratum, String sourceName, int lineNumber)
  throws AbsentInformationException {
    return JRWrapper.wrapLocations(jrVirtualMachine(),
                                   locationsMethod().locationsOfLine(stratum, sourceName, lineNumber));
  }

  @Override
  public Type returnType() throws ClassNotLoadedException {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().returnType());
  }

  @Override
  public String returnTypeName() {
    // Unlike argumentTypeNames(), the return type name is not mapped back to an original class
    // name.
    return underlying().returnTypeName();
  }

  @Override
  public List<LocalVariable> variables() throws AbsentInformationException {
    List<LocalVariable> locals = new ArrayList<LocalVariable>(underlying().variables());
    // For versioned constructors the first variable is dropped only if it is an argument; for
    // 'that' methods only if it is named "that".
    if (!locals.isEmpty() && ((rebelVersionedCtor && locals.get(0).isArgument())
        || (hasThat && "that".equals(locals.get(0).name())))) {
      locals.remove(0);
    }
    return JRWrapper.wrapLocalVariables(jrVirtualMachine(), locals);
  }

  @Override
  public List<LocalVariable> variablesByName(String name) throws AbsentInformationException {
    // Asking for the hidden 'that' variable returns null instead of a list.
    if (hasThat && "that".equals(name)) {
      return null;
    }
    return JRWrapper.wrapLocalVariables(jrVirtualMachine(), underlying().variablesByName(name));
  }
}
