package org.zeroturnaround.jrebel.client.update;

import org.zeroturnaround.common.Version;

/**
 * Gives the newest stable version of the IDE plug-in (each IDE asks its plug-in repository).
 */
public interface PluginLatestVersionProvider {

  Version getLatestVersion() throws Exception;
}
