package com.talnolio.jdi;

import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ReferenceType;
import com.talnolio.jdi.util.VmUtil;

import java.util.List;

/**
 * Wrapper of a {@link ClassLoaderReference}: its classes are listed as {@link JRVirtualMachine#allClasses()} lists them.
 */
public class JRClassLoaderReference extends JRObjectReference implements ClassLoaderReference {

  public JRClassLoaderReference(JRVirtualMachine virtualMachine, ClassLoaderReference underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected ClassLoaderReference underlying() {
    return (ClassLoaderReference) super.underlying();
  }

  public List<ReferenceType> definedClasses() {
    return JRWrapper.wrapReferenceTypes(jrVirtualMachine(), VmUtil.filterGenReferenceTypes(jrVirtualMachine(), underlying().definedClasses()));
  }

  public List<ReferenceType> visibleClasses() {
    return JRWrapper.wrapReferenceTypes(jrVirtualMachine(), VmUtil.filterGenReferenceTypes(jrVirtualMachine(), underlying().visibleClasses()));
  }
}
