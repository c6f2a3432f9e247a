/*
 * Tracks, for each thread, how many class levels a super call must pass before the method body
 * runs; -1 means no super call is pending. prepareSuperInvoke walks from the target's class up the
 * superclass chain to set that depth. shouldRunHere, isSuperInvocation and isSuperInvocationToLib
 * then read it as the call moves down the hierarchy, counting it down or clearing it.
 * prepareSuperForMixedHierarchy sets the depth directly by counting declarations of the method.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime;

import com.talnolio.jrebel.android.ClassNameMapper;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.ReflectionMethodHelper;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.ReflectionUtil;
import com.talnolio.jrebel.android.runtime.runtime.util.Type;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuperInvocationHandler {

  private static final Logger logger = LoggerFactory.getLogger(SuperInvocationHandler.class);

  public static ThreadLocal<Integer> invokingSuper = new ThreadLocal() {
    protected final Object initialValue() {
      return -1;
    }
  };

  /**
   * Returns true when the call should go through a super selector or the accessor path. Otherwise
   * it stores the depth in invokingSuper and returns false.
   */
  public static boolean prepareSuperInvoke(Object target, String owner, String methodName, String descriptor)
  {
    logger.trace("prep for {}: {}.{}.{}", new Object[] { target.getClass(), owner, methodName, descriptor });
    int depth = 0;
    // Argument classes are resolved from the method descriptor through the target's class loader.
    Class[] argumentTypes = ReflectionUtil.toClassTypes(Type.getArgumentTypes(descriptor), target.getClass().getClassLoader());
    String ownerClassName = ClassNameMapper.toClassName(owner);
    Class currentClass = target.getClass();
    boolean accessorPath = false;
    int ownerReached = 0; int done = 0;
    do
    {
      // Once the owner class is reached the flag stays set for every class above it.
      if (ownerClassName.equals(currentClass.getName())) {
        ownerReached = 1;
      }
      try {
        Method method;
        // synthetic (0x1000) but not a bridge (0x40)
        if ((((method = currentClass.getDeclaredMethod(methodName, argumentTypes)).getModifiers() & 0x1000) != 0) && ((method.getModifiers() & 0x40) == 0))
        {
          if ((ownerReached != 0) && (depth == 0)) {
            logger.trace("prepped with super selector");
            return true;
          }
          // A stub found below the owner counts as one more level.
          if (ownerReached == 0) {
            depth++;
          }
          invokingSuper.set(Integer.valueOf(depth));
          logger.trace("prepped with stub method {}", Integer.valueOf(depth));
          return false;
        }
        try {
          ReflectionMethodHelper.getDeclaredMethod(currentClass, methodName, argumentTypes);
          // A real declaration on or above the owner ends the walk with the current depth. A
          // declaration below the owner adds a level.
          if (ownerReached != 0) {
            invokingSuper.set(Integer.valueOf(depth));
            logger.trace("prepped with real method {}", Integer.valueOf(depth));
            return false;
          }
          depth++;
        } catch (NoSuchMethodException ignored) {
          depth++;
        }
      } catch (NoSuchMethodException e) {
        // Plain reflection missed the method. If the helper still finds it on or above the owner,
        // the accessor path is chosen and the loop ends.
        try {
          ReflectionMethodHelper.getDeclaredMethod(currentClass, methodName, argumentTypes);
          if (ownerReached != 0) {
            accessorPath = true;
            done = 1;
          }
        }
        catch (NoSuchMethodException ignored) {
        }
      }
      currentClass = currentClass.getSuperclass();
    }
    while (done == 0);
    if (!accessorPath) {
      invokingSuper.set(Integer.valueOf(depth));
      logger.trace("prepped {}", Integer.valueOf(depth));
      return false;
    }
    logger.trace("prepped with accessor path");
    return true;
  }

  /**
   * Sets depth 0 only when nothing is pending, so a depth already prepared is kept.
   */
  public static void markSuper() {
    int i;
    if ((i = invokingSuper.get().intValue()) == -1) {
      logger.trace("marking super");
      invokingSuper.set(Integer.valueOf(0));
    }
  }

  public static boolean shouldRunHere() {
    int i;
    if ((i = invokingSuper.get().intValue()) != -1) {
      logger.trace("run now {}", Integer.valueOf(i));
    }
    // Depth 0 means this level runs the body. The state is removed so the thread's next read
    // starts at -1 again.
    if (i == 0) {
      invokingSuper.remove();
      return true;
    }
    return false;
  }

  public static boolean isSuperInvocation() {
    int i;
    if ((i = invokingSuper.get().intValue()) != -1) {
      logger.trace("super? {}", Integer.valueOf(i));
    }
    // A positive depth means the super call still passes through this level, so it is counted
    // down; for example, 2 becomes 1.
    if (i <= 0) {
      return false;
    }
    i--;
    invokingSuper.set(Integer.valueOf(i));
    return true;
  }

  public static boolean isSuperInvocationToLib() {
    int i;
    if ((i = invokingSuper.get().intValue()) != -1) {
      logger.trace("super lib? {}", Integer.valueOf(i));
    }
    // Unlike isSuperInvocation, a positive depth removes the state completely instead of counting
    // it down.
    if (i <= 0) {
      return false;
    }
    invokingSuper.remove();
    return true;
  }

  public static void prepareSuperForMixedHierarchy(Object target, Class superClassWithMethod, String name, Class[] types) {
    int i = 0;
    // Counts the classes that declare the method, from the target's class up to but not including
    // superClassWithMethod. A class whose lookup fails is simply skipped.
    for (Class currentClass = target.getClass(); currentClass != superClassWithMethod; currentClass = currentClass.getSuperclass())
      try {
        currentClass.getDeclaredMethod(name, types);
        i++;
      }
      catch (Exception ignored) {
      }
    invokingSuper.set(Integer.valueOf(i));
  }
}
