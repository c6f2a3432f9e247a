/*
 * Holds the class-renaming state: forward and reverse rename rules between slash-form names,
 * ClassInfo lists keyed by name and by enclosing class, and a version counter per name.
 * ClassTransformer registers signature results through addClass and maps names through
 * mapClassName. nextVersion combines the counters with lambda indices read from the registered
 * ClassInfo lists.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reload.runtime.config.RebelAgentConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenameRegistry implements Serializable {

  private static final Logger LOG = LoggerFactory.getLogger(RenameRegistry.class);
  
  private static final boolean traceEnabled = RebelAgentConfiguration.traceInnerClasses();
  
  public final Map<String, List<ClassInfo>> classesByName = Collections.synchronizedMap(new HashMap<String, List<ClassInfo>>());
  
  public Map<String, List<ClassInfo>> classesByRuntimeName = Collections.synchronizedMap(new HashMap<String, List<ClassInfo>>());
  
  public final Map<String, Integer> versionCounters = new HashMap<String, Integer>();
  
  /**
   * Forward rules; reverseRenameRules maps each target back to the name that produced it.
   */
  private final Map<String, String> renameRules = new HashMap<String, String>();
  private final Map<String, String> reverseRenameRules = new HashMap<String, String>();
  
  public final void addClass(ClassInfo classInfo) {
    String n = classInfo.enclosingName.replace('.', '/');
    List<ClassInfo> ls = classesByRuntimeName.get(n);
    if (ls == null) {
      ls = new ArrayList<ClassInfo>();
      classesByRuntimeName.put(n, ls);
    }
    
    ls.add(classInfo);
  }
  
  public final List<ClassInfo> getClasses(String name) {
    List<ClassInfo> list = classesByName.get(name);
    if (list != null) {
      return new ArrayList<ClassInfo>(list);
    }
    
    return Collections.emptyList();
  }
  
  /**
   * Repeating an existing rule returns at once. When from already points elsewhere, both names
   * must contain '$' or substring throws, and the new target is matched to the old one by outer
   * class: with a/A→a/B and a/A$1→a/A$2 stored, adding a/A$1→a/B$3 stores a/B$2, which keeps the
   * old suffix under the new outer.
   */
  public final void addRenameRule(String from, String to) {
    if (renameRules.containsKey(from)) {
      if (renameRules.get(from).equals(to)) {
        return;
      } else {
        String fromOuter = from.substring(0, from.lastIndexOf('$'));
        String toOuter = to.substring(0, to.lastIndexOf('$'));
        
        if (renameRules.containsKey(fromOuter)) {
          if (renameRules.get(fromOuter).equals(toOuter)) {
            String referenceOuter = renameRules.get(from).substring(0, renameRules.get(from).lastIndexOf('$'));
            if (!referenceOuter.equals(toOuter)) {
              to = renameRules.get(from).replace(fromOuter, renameRules.get(fromOuter));
            }
          } else {
            to = to.replace(fromOuter, renameRules.get(fromOuter));
          }
        } else if (fromOuter.equals(toOuter)) {
          to = to.replace(fromOuter, renameRules.get(from).substring(0, renameRules.get(from).lastIndexOf('$')));
        } else {
          String referenceOuter = renameRules.get(from).substring(0, renameRules.get(from).lastIndexOf('$'));
          if (!referenceOuter.equals(toOuter)) {
            to = renameRules.get(from).replace(fromOuter, toOuter);
          }
        }
      }
    }

    renameRules.put(from, to);
    LOG.debug("resulting rename rule: {} -> {}", from, to);
    reverseRenameRules.put(to, from);
  }
  
  public final String mapClassName(String name) {
    // Only slash-form names are accepted, and a name with no rule maps to itself.
    if (name.contains(".")) {
      throw new IllegalStateException("Slash name required");
    }
    
    String dest = renameRules.get(name);
    if (dest != null) {
      return dest;
    }
    
    return name;
  }
  
  public final String mapBackName(String name) {
    String orig = reverseRenameRules.get(name);
    if (orig != null) {
      return orig;
    }
    
    // With no reverse rule, a name whose stripped parent is synthetic and has a forward rule is
    // rewritten by replacing the first occurrence of the parent with its target. The result is
    // stored as both a forward and a reverse rule and then returned.
    String parentName = LambdaBytecodeUtils.stripLambdaSuffix(name);
    if (LambdaBytecodeUtils.isSyntheticName(parentName) && renameRules.containsKey(parentName)) {
      String mappedLambda = StringUtils.replaceOnce(name, parentName, renameRules.get(parentName));
      
      LOG.debug("extra rename rule: {} -> {}", name, mappedLambda);
      renameRules.put(name, mappedLambda);
      reverseRenameRules.put(mappedLambda, name);
      return mappedLambda;
    }
    
    return name;
  }
  
  public final void clearRenameRules() {
    if (traceEnabled) {
      LOG.debug("clearing renaming rules");
    }
    
    // The runtime-name map is replaced by a plain HashMap rather than cleared, so holders of the
    // old map keep its entries; classesByName and versionCounters are untouched.
    classesByRuntimeName = new HashMap<String, List<ClassInfo>>();
    
    renameRules.clear();
    reverseRenameRules.clear();
  }
  
  /**
   * The first call for a name returns 1. Later calls take the larger of the stored counter and
   * each lambda index read from superName (ClassSignatureVisitor stores the class's own name
   * there) in the entries for the name, first from classesByName, else from classesByRuntimeName,
   * then add one: counter 2 with indices 3 and 5 returns 6. With no entries the counter just
   * increments.
   */
  public final int nextVersion(String name) {    
    Integer version = versionCounters.get(name);
    if (version == null) {
      versionCounters.put(name, 1);
      return 1;
      
    } else {
      if (classesByName.get(name) == null) {
        if (classesByRuntimeName.get(name) != null) {
          List<ClassInfo> ls = classesByRuntimeName.get(name);
          for (ClassInfo info : ls) {
            version = Math.max(version, LambdaBytecodeUtils.getLambdaIndex(info.superName));
          }
          
          version = version + 1;
          versionCounters.put(name, version);
          return version;
        }
        
        version = versionCounters.get(name) + 1;
        versionCounters.put(name, version);
        return version;
      }
      
      List<ClassInfo> ls = classesByName.get(name);
      for (ClassInfo info : ls) {
        version = Math.max(version, LambdaBytecodeUtils.getLambdaIndex(info.superName));
      }
      
      version = version + 1;
      versionCounters.put(name, version);
      return version;
    }
  }
  
  /**
   * A later entry with the same internal name replaces an earlier one.
   */
  public static Map<String, ClassInfo> indexByName(List<ClassInfo> classes) {
    Map<String, ClassInfo> index = new HashMap<String, ClassInfo>();
    for (ClassInfo classInfo : classes) {
      index.put(classInfo.internalName, classInfo);
    }
    
    return index;
  }
}
