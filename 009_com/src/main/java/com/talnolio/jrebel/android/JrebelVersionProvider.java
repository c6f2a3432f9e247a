/*
 * Supplies the agent version string that ApkBuilder embeds and later checks installs against.
 */
package com.talnolio.jrebel.android;

import java.io.IOException;

public interface JrebelVersionProvider {

  String getJrebelVersion() throws IOException;
}
