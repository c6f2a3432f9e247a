package org.zeroturnaround.common.server;

import org.zeroturnaround.common.Maybe;

/** Finds the JAVA_HOME a server runs with. */
public interface JavaHomeResolver {

  Maybe<String> getJavaHome();
}
