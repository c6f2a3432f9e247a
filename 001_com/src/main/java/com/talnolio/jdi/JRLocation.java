package com.talnolio.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;

/**
 * Wrapper of a {@link Location}: a location in a reloaded version is in the original class.
 */
public class JRLocation extends JRMirror implements Location {

  public JRLocation(JRVirtualMachine virtualMachine, Location underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected Location underlying() {
    return (Location) super.underlying();
  }

  public ReferenceType declaringType() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().declaringType());
  }

  public Method method() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().method());
  }

  public long codeIndex() {
    return underlying().codeIndex();
  }

  public String sourceName() throws AbsentInformationException {
    return underlying().sourceName();
  }

  public String sourceName(String stratum) throws AbsentInformationException {
    return underlying().sourceName(stratum);
  }

  public String sourcePath() throws AbsentInformationException {
    return underlying().sourcePath();
  }

  public String sourcePath(String stratum) throws AbsentInformationException {
    return underlying().sourcePath(stratum);
  }

  public int lineNumber() {
    return underlying().lineNumber();
  }

  public int lineNumber(String stratum) {
    return underlying().lineNumber(stratum);
  }

  public int compareTo(Location o) {
    return underlying().compareTo(JRWrapper.unwrap(o));
  }
}
