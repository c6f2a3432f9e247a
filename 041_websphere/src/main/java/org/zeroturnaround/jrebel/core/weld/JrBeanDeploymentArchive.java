package org.zeroturnaround.jrebel.core.weld;

/**
 * A bean deployment archive that can be rescanned when its classes or beans.xml change (the Weld 2 plug-ins add it
 * to the container's archive class).
 */
public interface JrBeanDeploymentArchive {

  BdaClasspathManager getBdaClasspathManager();

  BeansXmlMonitor jrGetBeansXmlMonitor();

  boolean jrIsRescannable();

  boolean isRescanNeeded();

  void jrRescan();

  void rescanFinished();
}
