package org.zeroturnaround.common.util;

/** The current time, replaceable where time must be controlled. */
public interface Clock {

  long currentTimeMillis();
}
