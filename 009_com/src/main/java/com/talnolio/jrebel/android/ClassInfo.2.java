package com.talnolio.jrebel.android;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class ClassInfo implements Serializable {

  String name;
  String descriptor;
  public String internalName;
  
  String outerName;
  List<String> constructorDescriptors;
  
  List<String> innerClassNames;
  
  boolean reloadable = false;
  final String groupKey;
  public String superName;
  public String enclosingName;
  
  public ClassInfo(String name, String descriptor, String internalName) {
    this.name = name;
    this.descriptor = descriptor;
    this.internalName = internalName;
    
    this.groupKey = LambdaBytecodeUtils.getLambdaSuffix(internalName);
  }
  
  public final String getOuterName() {
    return StringUtils.defaultIfEmpty(this.outerName, "");
  }
}
