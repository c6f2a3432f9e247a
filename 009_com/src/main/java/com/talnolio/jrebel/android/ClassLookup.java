package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.instrument.util.LookupUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up, from the class being instrumented, the classes and members its code refers to, in their current
 * versions, and remembers the answers for the rest of the class.
 */
public final class ClassLookup {

  public final ClassDescriptor classRef;
  public final Map<MemberKey, LookupUtil.LookupResult> lookupResults = new HashMap<MemberKey, LookupUtil.LookupResult>();
  public final Map<MemberKey, LookupUtil.LookupResult> staticLookups = new HashMap<MemberKey, LookupUtil.LookupResult>();
  public final Map<FlaggedMemberKey, LookupUtil.LookupResult> flaggedLookups = new HashMap<FlaggedMemberKey, LookupUtil.LookupResult>();
  private final Map<FlaggedMemberKey, LookupUtil.LookupResult> methodLookups = new HashMap<FlaggedMemberKey, LookupUtil.LookupResult>();
  private final ClassContext classContext;

  public ClassLookup(ClassContext classContext, RuntimeOptions context, String ownerName) {
    this.classContext = classContext;
    this.classRef = classContext.loader.findClassId(ownerName);
  }

  public ClassDescriptor resolveClass(String className) throws LookupUtil.MissingDependencyException {
    return LookupUtil.findClass(classContext, className);
  }

  /** The virtual method as loaded, or as the current version has it when instrumentable. */
  public LookupUtil.LookupResult lookupMethod(ClassDescriptor target, String name, String desc, boolean instrumentable)
      throws LookupUtil.MissingDependencyException {
    FlaggedMemberKey key = new FlaggedMemberKey(target, name, desc, instrumentable);
    if (!methodLookups.containsKey(key)) {
      methodLookups.put(key, LookupUtil.findVirtualMethod(classRef, target, name, desc, instrumentable));
    }
    return methodLookups.get(key);
  }

  /** Whether code of the class may use the member directly, with the access it has. */
  public boolean isCompatible(int modifiers, ClassDescriptor owner, boolean magicAccessor) {
    return magicAccessor || LookupUtil.isAccessible(modifiers, classRef, owner, false);
  }

  public static class MemberKey {
    final ClassDescriptor owner;
    final String name;
    final String desc;

    public MemberKey(ClassDescriptor owner, String name, String desc) {
      this.owner = owner;
      this.name = name;
      this.desc = desc;
    }

    @Override
    public boolean equals(Object o) {
      if (o == null || o.getClass() != getClass()) {
        return false;
      }
      MemberKey k = (MemberKey) o;
      return owner == k.owner && name.equals(k.name) && desc.equals(k.desc);
    }

    @Override
    public int hashCode() {
      return (System.identityHashCode(owner) * 31 + name.hashCode()) * 31 + desc.hashCode();
    }
  }

  public static final class FlaggedMemberKey extends MemberKey {
    final boolean flag;

    public FlaggedMemberKey(ClassDescriptor owner, String name, String desc, boolean flag) {
      super(owner, name, desc);
      this.flag = flag;
    }

    @Override
    public boolean equals(Object o) {
      return super.equals(o) && flag == ((FlaggedMemberKey) o).flag;
    }

    @Override
    public int hashCode() {
      return super.hashCode() * 2 + (flag ? 1 : 0);
    }
  }
}
