/*
 * Lets CDIContainerImplCBP ask whether a deployment truly needs CDI bean validation.
 */
package org.zeroturnaround.jrebel.weld2.websphere;

public interface JrWebSphereCDIDeployment {
	public boolean isReallyCDIEnabled();
}
