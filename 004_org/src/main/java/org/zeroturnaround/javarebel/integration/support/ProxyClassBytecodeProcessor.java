package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * A processor that hands the work on to another processor.
 */
public interface ProxyClassBytecodeProcessor {

  ClassBytecodeProcessor getDelegate();
}
