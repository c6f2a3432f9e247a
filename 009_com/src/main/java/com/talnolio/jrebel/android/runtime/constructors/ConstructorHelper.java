/*
 * Runtime support for constructors in reloaded classes, with method names and descriptors exposed
 * as constants for generated bytecode. Constructor indices are resolved through the
 * ConstructorCache from ClassNameNormalizer. Super-constructor arguments are built by calling a
 * per-class static "__jr_con_helper__" through the accessor's static selector, and constructor
 * bodies run through "__jr_body_helper__" the same way. Each thread remembers the last
 * multi-element argument array, so later calls with a positive argument index read from it instead
 * of calling the helper again.
 */
package com.talnolio.jrebel.android.runtime.constructors;

import com.talnolio.jrebel.android.ClassNameMapper;
import com.talnolio.jrebel.android.ConstructorCache;
import com.talnolio.jrebel.android.ClassNameNormalizer;
import com.talnolio.jrebel.android.runtime.json.classinfo.ConstructorCacheEntry;
import com.talnolio.jrebel.android.runtime.reload.runtime.ProxyClassManager;
import com.talnolio.jrebel.android.runtime.reload.runtime.RebelClassLoaderUtil;
import com.talnolio.jrebel.android.runtime.reload.runtime.RebelRuntime;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.ReflectionUtil;
import com.talnolio.jrebel.android.runtime.runtime.accessor.AccessorInterface;
import com.talnolio.jrebel.android.runtime.runtime.util.Type;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConstructorHelper {
  private static final Logger logger = LoggerFactory.getLogger(ConstructorHelper.class);
  public static String GET_SUPER_OR_THIS_INDEX_METHOD_NAME = "getSuperOrThisConstructorIndex";
  public static String GET_ARGS_METHOD_NAME = "getArgs";


  /**
   * Matches getArgs(String, AccessorInterface, int, int, Object[]) returning Object; DESC2 adds
   * the trailing Object parameter of the overload that takes thiz.
   */
  public static String GET_ARGS_METHOD_DESC = "(Ljava/lang/String;L"+Type.getInternalName(AccessorInterface.class)+";II"+"[Ljava/lang/Object;)Ljava/lang/Object;";
  public static String GET_ARGS_METHOD_DESC2 = "(Ljava/lang/String;L"+Type.getInternalName(AccessorInterface.class)+";II"+"[Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";

  // special constructor index values
  public static int NEW_SUPER_CONSTRUCTOR_INDEX = -2;
  public static int NEW_THIS_CONSTRUCTOR_INDEX = -1;
  public static int NO_SUCH_CONSTRUCTOR_INDEX = -30;

  /**
   * Follows the entry's current super-or-this target. Example: entry 5 targets entry 7; if 7 is
   * original, 7 is returned; otherwise -1 comes back when both share a proxy class name, and -2
   * when they do not.
   */
  public static int getSuperOrThisConstructorIndex(int index) {
    ConstructorCache cache = ClassNameNormalizer.getConstructorCache();
    ConstructorCacheEntry entry = cache.getEntry(index);
    int target = entry.getCurrentSuperOrThisCall();
    ConstructorCacheEntry targetEntry = cache.getEntry(target);
    if(targetEntry.isOriginal()) {
      // original constructor: use its index as is
      return target;
    } else {
      if (entry.getProxyClassName().equals(targetEntry.getProxyClassName())) {
        // points to a constructor of the same class
        return NEW_THIS_CONSTRUCTOR_INDEX;
      } else {
        // points to a constructor of another class
        return NEW_SUPER_CONSTRUCTOR_INDEX;
      }
    }
  }

  /**
   * Returns the raw target without mapping new constructors to the special values.
   */
  public static int getTrueIndex(int index) {
    ConstructorCache cache = ClassNameNormalizer.getConstructorCache();
    ConstructorCacheEntry entry = cache.getEntry(index);
    return entry.getCurrentSuperOrThisCall();
  }

  /**
   * Starts empty on each thread, so a positive argument index read before any array is saved
   * throws ArrayIndexOutOfBoundsException.
   */
  private static final ThreadLocal<Object[]> previousArgs = new ThreadLocal<Object[]>() {
    protected Object[] initialValue() {
      return new Object[0];
    }
  };


  public static Object[] constructArgs(String superClassName, AccessorInterface ai, int idx, Object[] givenArgs) {
    return constructArgs(superClassName, ai, idx, givenArgs, null, false);
  }



  public static Object[] constructArgs(String superClassName, AccessorInterface ai, int idx, Object[] givenArgs, Object thiz, boolean trace) {
    ConstructorCache cache = ClassNameNormalizer.getConstructorCache();

    ConstructorCacheEntry entry = cache.getEntry(idx);
    String conDesc = entry.getConDesc();
    if (trace) logger.debug("looking for arguments from caller constructor {}", conDesc);
    // Puts the super class as the first parameter. Example: "(ILjava/lang/String;)V" with "a/B"
    // becomes "(La/B;ILjava/lang/String;)V"; the next line cuts the last two characters and adds
    // an Object[] return type. This needs conDesc to end in a two-character ")V".
    String finalDesc = ("(L"+superClassName+";" + conDesc.substring(1));

    finalDesc =  finalDesc.substring(0, finalDesc.length()-2) + ")[Ljava/lang/Object;";
    Object[] objs = null;
    int key = ClassNameNormalizer.getSelectorTable().indexOf("__jr_con_helper__", finalDesc, ClassNameNormalizer.getOwnerResolver());

    // chars passed for other primitive parameters are narrowed to byte
    Type[] args = Type.getArgumentTypes(conDesc);
    // Each given argument is checked against the parameter at the same position, so givenArgs must
    // not be longer than the parameter list, and a null element throws NullPointerException. A
    // one-character descriptor is a primitive: for example, Character 7 passed for an int
    // parameter becomes Byte 7.
    for (int i=0;i<givenArgs.length;i++) {
      Object o = givenArgs[i];
      if (args[i].getDescriptor().length()==1 &&
          !args[i].getDescriptor().equalsIgnoreCase("C") &&
          (o.getClass() == char.class || o.getClass() == Character.class)) {
        givenArgs[i] = (byte) ((Character) o).charValue();
      }
    }

    // The caller object goes first, matching the helper's leading super-class parameter.
    objs = new Object[givenArgs.length+1];
    System.arraycopy(givenArgs, 0, objs, 1, givenArgs.length);
    objs[0] = thiz;
    if (trace) logger.debug("invoking con args helper method through {} -> {}", key, Arrays.toString(objs));
    objs = (Object[]) ai.__jr_static_selector__(key, objs);

    return objs;
  }

  public static Object getArgs(String superClassName, AccessorInterface ai, int superIdx, int superArgIdx, Object[] givenArgs) {
    return getArgs(superClassName, ai, superIdx, superArgIdx, givenArgs, null);
  }

  public static Object getArgs(String superClassName, AccessorInterface ai, int superIdx, int superArgIdx, Object[] givenArgs, Object thiz) {
    if (givenArgs == null) {
      givenArgs = new Object[0];
    }
    // Only a positive index reads the saved array; index 0 always calls the helper, so generated
    // code must ask for index 0 first.
    if (superArgIdx > 0) {
      return previousArgs.get()[superArgIdx];
    }else {
      // A null result is reproduced with tracing turned on and then diagnosed; every branch below
      // ends in IllegalStateException.
      Object[] superArgs = constructArgs(superClassName, ai, superIdx, givenArgs, thiz, false);
      if (superArgs == null) {
        logger.debug("got null array for super constructor arguments for {}, starting trace... ", thiz);
        constructArgs(superClassName, ai, superIdx, givenArgs, thiz, true);
        // The direct reflective call separates a wrong selector index from a faulty helper. Both
        // inner exceptions are caught by the catch below, which rethrows them under its own
        // message.
        if (thiz != null) {
          String desc = ClassNameMapper.mapClassName(superClassName);
          RebelRuntime rr = RebelClassLoaderUtil.getRebelRuntime(thiz.getClass().getClassLoader());
          ProxyClassManager cm = rr.getClassManager(desc);
          try {
          Class<?> transformedCls = cm.loadManaged();
          ConstructorCache cache = ClassNameNormalizer.getConstructorCache();
          ConstructorCacheEntry entry = cache.getEntry(superIdx);
          String conDesc = entry.getConDesc();
          String finalDesc2 = ("(L"+superClassName+";" + conDesc.substring(1));
          finalDesc2 =  finalDesc2.substring(0, finalDesc2.length()-2) + ")[Ljava/lang/Object;";

          // These parameter types include the leading super-class parameter, matching the args
          // array built next.
          Class<?>[] types=
            ReflectionUtil.toClassTypes(Type.getArgumentTypes(finalDesc2), rr.getClassLoader());
            Object[] args = new Object[givenArgs.length+1];
            args[0] = thiz;
            for (int i=1;i<args.length;i++) {
              args[i] = givenArgs[i-1];
            }

            // calling the helper directly to tell a wrong selector index from wrong bytecode
            Object[] shouldBeNull = (Object[])transformedCls.getDeclaredMethod("__jr_con_helper__", types).invoke(null, args);
            if (shouldBeNull != null) {
              logger.error("reflective call returned a non-null object array, so method index is wrong for " + superClassName);
              throw new IllegalStateException("failed to reach the con helper method through selector for " + superClassName);
            }else {
              throw new IllegalStateException("improper bytecode generated for con helper for class " + superClassName);
            }
          }catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("did not obtain correct arguments to super constructor");
          }
        }else {
          throw new IllegalStateException("improper bytecode generated for con helper for class " + superClassName);
        }
      }

      // Arrays of one element are not saved, so the thread keeps the array saved earlier.
      if (superArgs.length>1)
        previousArgs.set(superArgs);
      if (superArgs.length == 0) {
        return null;
      }else {
        // Only indexes zero or below reach this point; zero returns the first element, and a
        // negative index throws.
        return superArgs[superArgIdx];
      }
    }
  }

  public static void invokeBody(Object thiz, String superClassName, AccessorInterface ai, int superIdx, Object[] givenArgs) {
    if (givenArgs == null) {
      givenArgs = new Object[0];
    }
    ConstructorCache cache = ClassNameNormalizer.getConstructorCache();
    ConstructorCacheEntry entry = cache.getEntry(superIdx);
    String conDesc = entry.getConDesc();
    // Unlike the arguments helper, this keeps conDesc's own return type. Example: "(I)V" with
    // "a/B" gives "(La/B;I)V".
    String finalDesc = ("(L"+superClassName+";" + conDesc.substring(1));
    Object[] objs = null;
    objs = new Object[givenArgs.length+1];
    objs[0] = thiz;
    System.arraycopy(givenArgs, 0, objs, 1, givenArgs.length);

    int key = ClassNameNormalizer.getSelectorTable().indexOf("__jr_body_helper__", finalDesc, ClassNameNormalizer.getOwnerResolver());
    // The body helper's return value is discarded.
    ai.__jr_static_selector__(key, objs);
  }
}
