/*
 * Registers JRebel bytecode processors against WebSphere classic and Liberty CDI classes, keyed by
 * fully qualified class name. preinit wires each processor to the class it patches, and JRebel
 * applies the processor when that class loads. Together the processors remap archive resources to
 * rebel.xml directories and let Weld bean deployment archives be rescanned and reloaded. They also
 * skip bean validation for deployments that do not truly use CDI. checkDependencies limits the
 * plugin to the system class loader of a WebSphere or Liberty launch.
 */
package org.zeroturnaround.jrebel.weld2.websphere;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.weld2.websphere.cbp.AbstractClassicCDIArchiveCBP;
import org.zeroturnaround.jrebel.weld2.websphere.cbp.ArchiveClassStoreImplCBP;
import org.zeroturnaround.jrebel.weld2.websphere.cbp.BDAFactoryCBP;
import org.zeroturnaround.jrebel.weld2.websphere.cbp.CDIContainerImplCBP;
import org.zeroturnaround.jrebel.weld2.websphere.cbp.LibertyScanningUtilsCBP;
import org.zeroturnaround.jrebel.weld2.websphere.cbp.WASAnnotationTargetsImpl_TargetsCBP;
import org.zeroturnaround.jrebel.weld2.websphere.cbp.WasArchiveImplCBP;
import org.zeroturnaround.jrebel.weld2.websphere.cbp.WebSphereCDIDeploymentImplCBP;
import org.zeroturnaround.jrebel.weld2.websphere.cbp.WlpArchiveImplCBP;
import org.zeroturnaround.jrebel.weld2.websphere.cbp.WlpBeanDeploymentArchiveImplCBP;

/**
 * Refreshes Weld class metadata and wires changed dependencies on class change.
 */
public class Weld2WebspherePlugin implements Plugin {

  /**
   * Used as the logger name by WebspherePathRemapper.
   */
  public static final String PRODUCT_PREFIX = "Weld2";

  /**
   * Adds class bytecode processors.
   */
  public void preinit() {
    // Each processor is bound to class names. An array binds one processor to several names, as
    // with the three Liberty archive implementations that share WlpArchiveImplCBP.
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor("com.ibm.ws.cdi.impl.weld.BeanDeploymentArchiveImpl", new WlpBeanDeploymentArchiveImplCBP());
    integration.addIntegrationProcessor("com.ibm.ws.cdi.impl.weld.BDAFactory", new BDAFactoryCBP());
    // BDAFactoryCBP also reads whether this class is present in the pool, to pick how it patches
    // BDAFactory.
    integration.addIntegrationProcessor("com.ibm.ws.cdi.impl.utils.LibertyScanningUtils", new LibertyScanningUtilsCBP());
    integration.addIntegrationProcessor(new String[]{"com.ibm.ws.cdi.liberty.ArchiveImpl", "com.ibm.ws.cdi.liberty.CDIArchiveImpl",
                                                     "com.ibm.ws.cdi.internal.archive.liberty.CDIArchiveImpl" }, new WlpArchiveImplCBP());
    integration.addIntegrationProcessor("com.ibm.ws.cdi.impl.CDIContainerImpl", new CDIContainerImplCBP());
    integration.addIntegrationProcessor(new String[]{"com.ibm.ws.cdi.classic.CDIArchiveImpl"}, new WasArchiveImplCBP());
    integration.addIntegrationProcessor("com.ibm.ws.cdi.classic.AbstractClassicCDIArchive", new AbstractClassicCDIArchiveCBP());
    integration.addIntegrationProcessor("com.ibm.ws.anno.archive.impl.ArchiveClassStoreImpl", new ArchiveClassStoreImplCBP());
    integration.addIntegrationProcessor("com.ibm.ws.anno.targets.impl.AnnotationTargetsImpl_Targets", new WASAnnotationTargetsImpl_TargetsCBP());
    integration.addIntegrationProcessor("com.ibm.ws.cdi.impl.weld.WebSphereCDIDeploymentImpl", new WebSphereCDIDeploymentImplCBP());
  }

  /**
   * Plugin applies in the system class loader when a WebSphere or Liberty launcher class is present.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Both conditions must hold: the loader must be the system class loader, and at least one of
    // the two launcher classes must be found through crs.
    return cl == MiscUtil.getSystemClassLoader() &&
           (crs.getClassResource("com.ibm.wsspi.bootstrap.WSPreLauncher") != null
            || crs.getClassResource("com.ibm.ws.kernel.boot.Launcher") != null);
  }

  public String getAuthor() {
    // No author is given, so null is returned.
    return null;
  }

  public String getDescription() {
    // The description is an HTML list item.
    return "<li>Refreshes Weld class metadata and wires changed dependencies on class change.</li>";
  }

  public String getId() {
    return "weld2_plugin";
  }

  public String getName() {
    return "Weld 2 WebSphere plugin";
  }

  public String getWebsite() {
    // No website is given, so null is returned.
    return null;
  }
}
