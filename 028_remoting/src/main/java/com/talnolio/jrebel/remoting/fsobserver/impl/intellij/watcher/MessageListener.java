/*
 * Callback that receives one line of output.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher;

public interface MessageListener {

	void onMessage(String line);
}
