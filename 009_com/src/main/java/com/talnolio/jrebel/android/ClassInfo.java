/*
 * Tracks one class across reloads and reports its members for reflection. Each update compares
 * incoming class data with the data it replaces, sets the changed and structurallyChanged flags,
 * then makes the new data current. A version counter, raised by incrementVersion, decides whether
 * addMethods and addConstructors walk the caller's approved collection (version 0) or the current
 * data. The add methods turn members into wrapper objects carrying type names, access flags, owner
 * name and annotations, and buildAnnotationClassInfo collects element defaults for annotation
 * types. Flags, version and current data are read and written under the instance lock.
 */
package com.talnolio.jrebel.android;

import com.google.common.collect.Table;
import com.talnolio.jrebel.android.runtime.json.classinfo.ConstructorCacheEntry;
import com.talnolio.jrebel.android.runtime.json.reflection.ConstructorWrapper;
import com.talnolio.jrebel.android.runtime.json.reflection.FieldWrapper;
import com.talnolio.jrebel.android.runtime.json.reflection.MethodWrapper;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationClassInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.Value;
import com.talnolio.jrebel.android.runtime.reload.runtime.Constants;
import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;
import com.talnolio.jrebel.android.runtime.reload.runtime.JRConPlaceHolder;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClassInfo implements Serializable, Opcodes
{
  private static final Logger log = LoggerFactory.getLogger(ClassInfo.class);
  public final ClassInfoData baseInfo;
  /**
   * Supplies the access flags, super name and internal name used by update, isInterface,
   * getVersionedName and the wrappers' owner name, so it must be non-null before any of those are
   * called.
   */
  public final ClassInfoData loadedInfo;
  /**
   * Starts at 0 and only grows through incrementVersion; while it is 0, addMethods and
   * addConstructors report the approved collection instead of the current data.
   */
  int version = 0;
  private boolean modified;
  /**
   * Once true it stays true: update ORs structurallyChanged into it, and nothing in this class
   * clears it.
   */
  public boolean changed;
  /**
   * Recomputed from scratch by every update, so it only describes the most recent one.
   */
  public boolean structurallyChanged;
  /**
   * Set by update when the new data has a synthetic field whose name starts with $SwitchMap$;
   * never reset here.
   */
  boolean hasSwitchMap;
  /**
   * Replaced by update and read through getCurrent, both synchronized, so readers see either the
   * old or the new data as a whole.
   */
  public ClassInfoData currentInfo;
  //values of the flags before the last update
  public boolean wasChanged;
  public boolean wasStructurallyChanged;

  // an anonymous or lambda class as the change detection matches it across builds
  String name;
  String descriptor;
  public String internalName;
  
  String outerName;
  List<String> constructorDescriptors;
  
  List<String> innerClassNames;
  
  boolean reloadable = false;
  String groupKey;
  public String superName;
  public String enclosingName;

  /**
   * Starting current at the base data means the first update compares the incoming data against
   * the base build.
   */
  public ClassInfo(ClassInfoData base, ClassInfoData loaded)
  {
    baseInfo = base;
    loadedInfo = loaded;

    currentInfo = baseInfo;
  }
  
  /**
   * Leaves base and loaded data null and derives groupKey from the lambda suffix of the internal
   * name.
   */
  public ClassInfo(String name, String descriptor, String internalName) {
    this(null, null);
    this.name = name;
    this.descriptor = descriptor;
    this.internalName = internalName;
    
    this.groupKey = LambdaBytecodeUtils.getLambdaSuffix(internalName);
  }
  
  public final String getOuterName() {
    // Returns "" when outerName is null or empty.
    return StringUtils.defaultIfEmpty(this.outerName, "");
  }

  public final ClassInfoData getCurrent()
  {
    synchronized(this)
    {
      return currentInfo;
    }
  }

  /**
   * The previous flags are saved before anything else, so wasChanged and wasStructurallyChanged
   * always describe the state before this call. A change is structural when the set of static
   * fields differs: the new statics are put in a set, and each previous static is removed from it.
   * A previous static with no equal in the new data, or a new static left over at the end, marks
   * the update structural. For example, previous statics {a, b} and new statics {a, c}: removing a
   * succeeds, b is not found, so the update is structural.
   */
  public final synchronized void update(ClassInfoData info)
  {
    wasStructurallyChanged = structurallyChanged;
    wasChanged = changed;

    ClassInfoData prev = currentInfo;
    boolean structural = false;
    // Decided by the loaded data, not the incoming data: enums and ListResourceBundle subclasses
    // are treated as structurally changed on every update.
    if((loadedInfo.access & ACC_ENUM) != 0 || loadedInfo.superInternalName.equals("java/util/ListResourceBundle"))
    {
      //Always structural
      structural = true;
    }
    else
    {
      //a change in the set of static fields is structural
      Set<FieldInfo> testSet = new HashSet<FieldInfo>(info.fields().size());
      for(FieldInfo field : info.fields())
      {
        // A Kotlin property metadata array in the new data makes the update structural straight
        // away and skips the field comparison.
        if(field.getName().equals("$propertyMetadata") && field.getDescriptor().equals("[Lkotlin/PropertyMetadata;"))
        {
          structural = true;
          break;
        }
        // Synthetic fields named class$... are left out of the comparison on both sides, so adding
        // or dropping them never counts as structural.
        if(Modifier.isStatic(field.access) && !((field.access & ACC_SYNTHETIC) != 0 && field.getName().startsWith("class$")))
        {
          testSet.add(field);
        }
      }
      if(!structural)
      {
        for(FieldInfo field : prev.fields())
        {
          String fieldName = field.getName();
          // These names are removed from the new set whether or not they are static, and their
          // absence from the new data never counts as a removed static.
          if(Constants.REBEL_FIELD_NAMES.contains(fieldName) || fieldName.equals("_jr$$SID") || fieldName.equals("serialVersionUID"))
          {
            testSet.remove(field);
            continue;
          }
          if(Modifier.isStatic(field.access) && !((field.access & ACC_SYNTHETIC) != 0 && field.getName()
            .startsWith("class$")) && !testSet.remove(field))
          {
            structural = true;
            break;
          }
        }
      }
      if(structural == false)
      {
        // Whatever is left are statics present only in the new data; for example, new {a, b, c}
        // against previous {a, b} leaves c, so size 1 makes it structural.
        structural = testSet.size() > 0;
      }
    }

    structurallyChanged = structural;
    // ORed rather than assigned, so a later non-structural update does not clear an earlier
    // change.
    changed |= structurallyChanged;

    for(FieldInfo field : info.fields())
    {
      if((field.access & ACC_SYNTHETIC) != 0 && field.getName().startsWith("$SwitchMap$"))
      {
        hasSwitchMap = true;
        break;
      }
    }

    checkCompatibility(info, prev);
    // From here getCurrent returns the new data, and the next update compares against it.
    currentInfo = info;
  }

  private void checkCompatibility(ClassInfoData info, ClassInfoData prev)
  {
    if(!getKind(info).equals(getKind(prev)))
    {
      return;
    }
    if(!prev.getSuperName().equals(info.getSuperName()))
    {
      return;
    }
    boolean changed = info.interfaces.length != prev.interfaces.length;
    if(changed == false)
    {
      // Compared as sets, so the same interfaces in a different order count as unchanged.
      changed = !new HashSet<String>(Arrays.asList(info.interfaces)).equals(new HashSet<String>(Arrays.asList(prev.interfaces)));
    }
    if(changed)
    {
      return;
    }
    if(info.getName().indexOf("$$") != -1)
    {
      return;
    }
    Map<String, FieldInfo> fields = new HashMap<String, FieldInfo>();
    for(FieldInfo field : prev.fields())
    {
      fields.put(field.getName(), field);
    }
    for(FieldInfo field : info.fields())
    {
      FieldInfo other = fields.get(field.getName());
      if(!field.equals(other))
      {
        if(other != null && !Modifier.isStatic(other.access))
        {
          continue;
        }
        Modifier.isStatic(field.access);
      }
    }

    //look for frames of this class in the current call stack
    StackTraceElement[] stack = new Throwable().getStackTrace();
    for(int i = 1; i < stack.length; i++)
    {
      if(stack[i] != null && stack[i].getClassName().equals(info.getName())
        && !Conventions.isRebelMethod(stack[i].getMethodName()) && stack[i - 1] != null
        && !"checkReload".equals(stack[i - 1].getMethodName()))
      {
        Conventions.isRebelMethod(stack[i - 1].getMethodName());
      }
    }

    if(!isStructurallyChanged())
    {
      for(MethodInfo method : info.methods())
      {
        if("<clinit>".equals(method.getName()))
        {
          MethodInfo meth = prev.findMethod(method.getName(), method.getDescriptor());
          if(meth == null)
          {
            break;
          }
          if(meth.offset == -1)
          {
            continue;
          }
          if(meth.offset != method.offset)
          {
            break;
          }
        }
      }
    }
    for(MethodInfo method : info.constructors())
    {
      MethodInfo meth = prev.findConstructor(method.getName(), method.getDescriptor());
      if(meth == null)
      {
        break;
      }
      if(meth.offset == -1)
      {
        continue;
      }
      if(meth.offset != method.offset)
      {
        break;
      }
    }
  }

  /**
   * Annotation is tested first because annotation types also carry ACC_INTERFACE. Enum needs both
   * ACC_ENUM and a super name equal to "java.lang.Enum"; anything else is Class.
   */
  private static String getKind(ClassInfoData info)
  {
    return (info.access & ACC_ANNOTATION) != 0 ? "Annotation" : (info.access & ACC_INTERFACE) != 0 ? "Interface" : (info.access & ACC_ENUM) != 0 && "java.lang.Enum"
      .equals(info.getSuperName()) ? "Enum" : "Class";
  }

  public final synchronized void incrementVersion()
  {
    // Sets modified for good; nothing shown resets it.
    modified = true;
    version++;
  }

  public final synchronized String getVersionString()
  {
    return String.valueOf(version);
  }

  public final String getVersionedName()
  {
    // The internal name is turned into dotted form for Conventions.versionedClassName and the
    // result back into slashes. For example, "a/b/C" at version 2 is passed as "a.b.C" with "2".
    return Conventions.versionedClassName(loadedInfo.internalName.replace('/', '.'), getVersionString()).replace('.', '/');
  }

  public final synchronized boolean isModified()
  {
    return modified;
  }

  private synchronized boolean isStructurallyChanged()
  {
    return structurallyChanged;
  }

  public synchronized boolean isChanged()
  {
    return changed;
  }

  public final boolean isInterface()
  {
    return (loadedInfo.access & ACC_INTERFACE) != 0;
  }

  /**
   * Version 0 lists each approved method that is not hidden. Later versions list every current
   * method except the static initializer and names containing __jr_. Each wrapper is marked new
   * when the method is in the approved collection.
   */
  void addMethods(Collection<MethodInfo> approved, List<MethodWrapper> methodsDst)
  {

    if(version == 0)
    {
      for(MethodInfo methodInfo : approved)
      {
        if(!methodInfo.hidden)
        {
          methodsDst.add(createMethodWrapper(methodInfo, approved));
        }
      }
    }
    else
    {
      for(MethodInfo methodInfo : getCurrent().methods())
      {
        if(!methodInfo.getName().contains("__jr_"))
        {
          if(methodInfo.getName().equals("<clinit>"))
          {
            continue;
          }
          methodsDst.add(createMethodWrapper(methodInfo, approved));
        }
      }
    }
  }

  private MethodWrapper createMethodWrapper(MethodInfo methodInfo, Collection<MethodInfo> approved)
  {
    String returnType = getTypeName(Type.getReturnType(methodInfo.getDescriptor()));
    String[] paramTypes = new String[Type.getArgumentTypes(methodInfo.getDescriptor()).length];
    for(int i = 0; i < paramTypes.length; i++)
    {
      // The descriptor is parsed again on each pass; each entry is one argument type converted by
      // getTypeName.
      paramTypes[i] = getTypeName(Type.getArgumentTypes(methodInfo.getDescriptor())[i]);
    }
    final boolean newMethod = approved.contains(methodInfo);
    final int access = methodInfo.access;
    final ArrayList<AnnotationInfo> annotations = new ArrayList<AnnotationInfo>(getCurrent().getAnnotations(methodInfo));
    if(!annotations.isEmpty())
    {
      log.trace("Annotations for method {} {} -> {}", methodInfo.owner, methodInfo.getName(), annotations);
    }
    List<List<AnnotationInfo>> parameterAnnotations = getParameterAnnotations(methodInfo);
    if(parameterAnnotations != null)
    {
      log.trace("Parameter annotations for method {} {} -> {}", methodInfo.owner, methodInfo.getName(), parameterAnnotations);
    }
    return new MethodWrapper(methodInfo.getName(), returnType, paramTypes, methodInfo.getDescriptor(), methodInfo.getExceptions(), access, newMethod, methodInfo.owner.replace('/', '.'), annotations, parameterAnnotations);
  }

  /**
   * Primitive types keep their one-letter descriptor, for example "I" for int. Void and reference
   * or array types use ASM's class name, so "V" gives "void", "Ljava/lang/String;" gives
   * "java.lang.String" and "[I" gives "int[]".
   */
  private static String getTypeName(Type type)
  {
    String descriptor = type.getDescriptor();
    return descriptor.length() <= 1 && !descriptor.equals(Type.VOID_TYPE.getDescriptor()) ? descriptor : type.getClassName();
  }

  /**
   * Reports every current field except the runtime's own bookkeeping fields. A field is new when
   * it is in the approved collection, and the approved instance equal to it supplies the original
   * access flags.
   */
  void addFields(Collection<FieldInfo> approved, List<FieldWrapper> fieldsDst, PhaseHolder phaseGetter)
  {
    for(FieldInfo field : getCurrent().fields())
    {
      if(Constants.REBEL_FIELD_NAMES.contains(field.getName()) || field.getName().equals("_jr$$SID"))
      {
        continue;
      }
      boolean isNewField = approved.contains(field);
      FieldInfo oldField = field;
      if(isNewField)
      {
        for(FieldInfo approvedField : approved)
        {
          if(approvedField.equals(field))
          {
            oldField = approvedField;
            break;
          }
        }
      }

      // Read for each field, so a phase change during the loop affects only the later fields.
      boolean isCurrent = phaseGetter.getPhase().isReloadingOrReloaded();

      // Field annotations are looked up by the field's index in the current data.
      final ArrayList<AnnotationInfo> annotations = new ArrayList<AnnotationInfo>(getCurrent().fieldAnnotations.get(field.index));
      if(!annotations.isEmpty())
      {
        log.trace("Annotations for field {} -> {}", field.getName(), annotations);
      }

      final FieldWrapper fieldWrapper;
      if(isCurrent)
      {
        // While reloading or reloaded, the wrapper gets the field's current access flags;
        // otherwise it gets the approved instance's original flags.
        fieldWrapper = new FieldWrapper(field.getName(), field.getDescriptor(), isNewField, field.access, ClassNameMapper.map(loadedInfo.internalName), annotations);
      }
      else
      {
        fieldWrapper = new FieldWrapper(field.getName(), field.getDescriptor(), isNewField, oldField.originalAccess, ClassNameMapper.map(loadedInfo.internalName), annotations);
      }
      fieldsDst.add(fieldWrapper);
    }
  }

  void addConstructors(Collection<MethodInfo> approved, List<ConstructorWrapper> constructorsDst)
  {
    // At version 0 every approved constructor is reported with the new flag set to true,
    // regardless of the current data.
    if(version == 0)
    {
      for(MethodInfo methodInfo : approved)
      {
        // Constructors whose descriptor mentions the placeholder type are skipped in both
        // branches, so they never appear in the output.
        if(methodInfo.getDescriptor().contains(Type.getInternalName(JRConPlaceHolder.class)))
        {
          continue;
        }
        String[] paramTypes = new String[Type.getArgumentTypes(methodInfo.getDescriptor()).length];
        for(int i = 0; i < paramTypes.length; i++)
        {
          paramTypes[i] = getTypeName(Type.getArgumentTypes(methodInfo.getDescriptor())[i]);
        }

        // A cache entry for this class and descriptor, when present, supplies the reported access
        // flags; otherwise originalAccess is used.
        ConstructorCacheEntry entry = methodInfo.holder.get().findEntry(loadedInfo.internalName, methodInfo.getDescriptor());

        final ArrayList<AnnotationInfo> annotations = new ArrayList<AnnotationInfo>(getCurrent().getAnnotations(methodInfo));
        if(!annotations.isEmpty())
        {
          log.trace("Annotations for constructor {} {} -> {}", methodInfo.owner, methodInfo.getName(), annotations);
        }
        List<List<AnnotationInfo>> parameterAnnotations = getParameterAnnotations(methodInfo);
        if(parameterAnnotations != null)
        {
          log.trace("Parameter annotations for constructor {} {} -> {}", methodInfo.owner, methodInfo.getName(), parameterAnnotations);
        }

        ConstructorWrapper res;
        if(entry != null)
        {
          res = new ConstructorWrapper(paramTypes, methodInfo.getExceptions(), true, entry.getAccess(), methodInfo.getDescriptor(), ClassNameMapper.map(loadedInfo.internalName), annotations, parameterAnnotations);
        }
        else
        {
          res = new ConstructorWrapper(paramTypes, methodInfo.getExceptions(), true, methodInfo.originalAccess, methodInfo.getDescriptor(), ClassNameMapper.map(loadedInfo.internalName), annotations, parameterAnnotations);
        }

        constructorsDst.add(res);
      }
    }
    else
    {
      for(MethodInfo methodInfo : getCurrent().constructors())
      {
        if(methodInfo.getDescriptor().contains(Type.getInternalName(JRConPlaceHolder.class)))
        {
          continue;
        }
        constructorsDst.add(createConstructorWrapper(methodInfo, approved));
      }
    }
  }

  /**
   * Same lookups as the version 0 branch of addConstructors, except the new flag comes from
   * membership in the approved collection instead of always being true.
   */
  private ConstructorWrapper createConstructorWrapper(MethodInfo methodInfo, Collection<MethodInfo> approved)
  {
    String[] paramTypes = new String[Type.getArgumentTypes(methodInfo.getDescriptor()).length];
    for(int i = 0; i < paramTypes.length; i++)
    {
      paramTypes[i] = getTypeName(Type.getArgumentTypes(methodInfo.getDescriptor())[i]);
    }
    ConstructorCacheEntry entry = methodInfo.holder.get().findEntry(loadedInfo.internalName, methodInfo.getDescriptor());

    final ArrayList<AnnotationInfo> annotations = new ArrayList<AnnotationInfo>(getCurrent().getAnnotations(methodInfo));
    if(!annotations.isEmpty())
    {
      log.trace("Annotations for constructor {} {} -> {}", methodInfo.owner, methodInfo.getName(), annotations);
    }
    List<List<AnnotationInfo>> parameterAnnotations = getParameterAnnotations(methodInfo);
    if(parameterAnnotations != null)
    {
      log.trace("Parameter annotations for constructor {} {} -> {}", methodInfo.owner, methodInfo.getName(), parameterAnnotations);
    }
    if(entry != null)
    {
      return new ConstructorWrapper(paramTypes, methodInfo.getExceptions(), approved.contains(methodInfo), entry.getAccess(), methodInfo.getDescriptor(), ClassNameMapper.map(loadedInfo.internalName), annotations, parameterAnnotations);
    }
    else
    {
      return new ConstructorWrapper(paramTypes, methodInfo.getExceptions(), approved.contains(methodInfo), methodInfo.originalAccess, methodInfo.getDescriptor(), ClassNameMapper.map(loadedInfo.internalName), annotations, parameterAnnotations);
    }
  }

  /**
   * Returns null when the method's row in the current parameter table is empty. Otherwise it
   * returns one list per declared parameter, using an empty list for parameters without
   * annotations. For example, descriptor (ILjava/lang/String;)V with annotations only at parameter
   * 1 gives [[], [those annotations]].
   */
  private List<List<AnnotationInfo>> getParameterAnnotations(MethodInfo methodInfo)
  {
    final ClassInfoData current = getCurrent();
    Table<Integer, Integer, List<AnnotationInfo>> parameterAnnotationsTable = current.parameterAnnotations;
    Map<Integer, List<AnnotationInfo>> parametersMap = parameterAnnotationsTable.row(methodInfo.index);
    if(parametersMap.isEmpty())
    {
      return null;
    }
    else
    {
      List<List<AnnotationInfo>> paramsList = new ArrayList<List<AnnotationInfo>>();
      Type[] argumentTypes = Type.getArgumentTypes(methodInfo.getDescriptor());
      // The length comes from the descriptor, so table entries at indexes past the last parameter
      // are left out.
      for(int i = 0, length = argumentTypes.length; i < length; i++)
      {
        List<AnnotationInfo> info = parametersMap.get(i);
        if(info == null)
        {
          info = Collections.emptyList();
        }
        paramsList.add(info);
      }
      return paramsList;
    }
  }

  /**
   * Returns null unless the current data has the annotation flag.
   */
  AnnotationClassInfo buildAnnotationClassInfo()
  {
    final ClassInfoData current = getCurrent();
    if((current.access & ACC_ANNOTATION) == 0)
    {
      return null;
    }

    final Map<String, Value> defaults = new HashMap<String, Value>();

    for(MethodInfo methodInfo : current.methods())
    {
      String name = methodInfo.getName();
      // Defaults are looked up by method index and stored under the element's method name;
      // elements with no default entry, or whose value is null, are left out of the map.
      AnnotationInfo info = current.annotationDefaults.get(methodInfo.index);
      if(info != null)
      {
        Value value = info.getValue(null);
        if(value != null)
        {
          defaults.put(name, value);
          log.trace("Annotation default for method {} {} -> {}", methodInfo.owner, name, value);
        }
      }
    }

    return new AnnotationClassInfo(defaults);
  }
}
