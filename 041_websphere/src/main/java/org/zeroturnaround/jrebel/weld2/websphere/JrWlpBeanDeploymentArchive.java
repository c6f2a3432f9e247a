/*
 * Gives a created bean deployment archive its rescanner and switches on reloading.
 */
package org.zeroturnaround.jrebel.weld2.websphere;

public interface JrWlpBeanDeploymentArchive {
	void setRescanner(JrWlpRescanner bdaFactory);

	void enableReloading();
}
