package com.talnolio.jrebel.android;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The changes of a reload, with the lambda classes of the build by the class that declares them: when that class
 * changes, its lambda classes are processed again with it.
 */
public final class LambdaClassCollector extends ChangeTracker {

  public final Map<String, Map<String, Resource>> lambdaClasses = new HashMap<String, Map<String, Resource>>();

  @Override
  public void put(Resource r, ChangeStatus kind) {
    super.put(r, kind);
    String name = ClassNameMapper.toRuntimeName(r.getName());
    if (LambdaBytecodeUtils.isLambdaName(name)) {
      String parent = LambdaBytecodeUtils.stripLambdaSuffix(name);
      Map<String, Resource> siblings = lambdaClasses.get(parent);
      if (siblings == null) {
        siblings = new LinkedHashMap<String, Resource>();
        lambdaClasses.put(parent, siblings);
      }
      siblings.put(name, r);
    }
  }
}
