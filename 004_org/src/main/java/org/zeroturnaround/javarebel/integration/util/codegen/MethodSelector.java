/*
 * Decides for each declared Javassist method whether processors insert handler calls into it.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

import org.zeroturnaround.bundled.javassist.CtMethod;

public interface MethodSelector {
  public boolean isHandlerApplied(CtMethod method);
}
