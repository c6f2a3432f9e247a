package com.talnolio.jrebel.android.studio;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.JavaParameters;

/**
 * Creates the parameters of the service's JVM when the run starts.
 */
public interface JavaParamsFactory {
  JavaParameters createParameters() throws ExecutionException;
}
