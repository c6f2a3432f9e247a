/*
 * Reads an IDE breakpoint's suspend policy through reflection and maps it to SuspendPolicy. Each
 * instance looks up, once at construction, the static Key field of the IDE's RequestManagerImpl
 * whose toString is "Requestor". getBreakpointSuspendPolicy uses that key to fetch the requestor
 * stored on an event's request and calls its getSuspendPolicy. If the key is not found, it stays
 * null and every lookup gives UNKNOWN.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.event.Event;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Class to access breakpoint suspend policy information of Intellij
 */
public class IntellijRequestorAccessor implements BreakPointAccessor {
  private static final Logger log = Logger.getLogger("IntellijRequestorAccessor");
  private final Object requestorKey = tryFindRequestorKey();

  private Object tryFindRequestorKey() {
    Object key = null;
    try {
      Class<?> requestManagerImpl = Class.forName("com.intellij.debugger.engine.requests.RequestManagerImpl");
      for (Field field : requestManagerImpl.getDeclaredFields()) {
        // look for the static Key whose name is "Requestor"
        if (Modifier.isStatic(field.getModifiers()) && field.getType().getSimpleName().equals("Key")) {
          // setAccessible lets get(null) read the field even when it is private; the null receiver
          // works because the field was checked to be static.
          field.setAccessible(true);
          Object temp = field.get(null);
          if (temp.toString().equals("Requestor")) {
            key = temp;
            break;
          }
        }
      }
    } catch (ClassNotFoundException e) {
      log.error(e);
    } catch (IllegalAccessException e) {
      log.error(e);
    }
    return key;
  }

  public SuspendPolicy getBreakpointSuspendPolicy(Event event) {

    if (requestorKey != null && event != null) {
      try {
        EventRequest request = event.request();
        if (request == null) {
          return SuspendPolicy.UNKNOWN;
        }
        Object requestor = request.getProperty(requestorKey);

        if (requestor != null) {
          String className = requestor.getClass().getSimpleName();
          // Only requestors whose class simple name contains "Breakpoint" are queried; any other
          // requestor falls through to UNKNOWN.
          if (className.contains("Breakpoint")) {
            Method suspend = requestor.getClass().getMethod("getSuspendPolicy");
            String suspendPolicy = (String) suspend.invoke(requestor);
            // The string is mapped by fromString, so for example "SuspendThread" gives THREAD.
            return fromString(suspendPolicy);
          }
        }
      } catch (IllegalAccessException e) {
        log.error(e);
      } catch (InvocationTargetException e) {
        log.error(e);
      } catch (NoSuchMethodException e) {
        log.error(e);
      }
    }
    return SuspendPolicy.UNKNOWN;
  }

  /**
   * Putting the constant on the left lets a null policy reach the final UNKNOWN instead of
   * throwing; any unrecognised string also gives UNKNOWN.
   */
  private static SuspendPolicy fromString(String suspendPolicy) {
    if ("SuspendAll".equals(suspendPolicy))
      return SuspendPolicy.ALL;
    if ("SuspendThread".equals(suspendPolicy))
      return SuspendPolicy.THREAD;
    if ("SuspendNone".equals(suspendPolicy))
      return SuspendPolicy.NONE;
    return SuspendPolicy.UNKNOWN;
  }
}
