/*
 * Registers class processors for Jersey 2 server classes and decides, for each class loader,
 * whether the plugin applies there. checkDependencies enables it only where ResourceConfig is
 * visible and the loader does not merely see Jersey through a parent that already has the plugin.
 * preinit then registers processors keyed by class name, including optional Guice and CDI classes
 * that the application may lack. The other methods return fixed plugin metadata.
 */
package org.zeroturnaround.jrebel.jersey2;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.core.jersey2.Jersey2Initializer;
import org.zeroturnaround.jrebel.jersey2.cbp.AnnotationAcceptingListenerCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.ApplicationHandlerCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.GuiceServiceLocatorGeneratorImplCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.MonitoringEventListenerCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.ResourceCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.ResourceConfigCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.ResourceConfigWrappingResourceConfigCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.SingleInjectionManagerStoreCBP;

public class Jersey2Plugin implements Plugin {

  public static final String PRODUCT_PREFIX = "Jersey2";
  public static final String CONSTRUCTOR_KEY = "rebel.jersey_resourceconfig_constructor";
  /**
   * Read once when the class initializes, defaulting to true when the key is unset.
   */
  public final static boolean CONSTRUCTOR_RELOAD = ConfigurationFactory.getInstance()
      .getBoolean(CONSTRUCTOR_KEY, true);

  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    ClassLoader cl = Jersey2Plugin.class.getClassLoader();

    Jersey2Initializer.registerCoreModuleCBPs();
    // Processors are keyed by fully qualified class name; nested classes are written with $.
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.ResourceConfig",
        new ResourceConfigCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.ResourceConfig$WrappingResourceConfig",
        new ResourceConfigWrappingResourceConfigCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.internal.scanning.AnnotationAcceptingListener",
        new AnnotationAcceptingListenerCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.internal.monitoring.MonitoringEventListener",
        new MonitoringEventListenerCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.ApplicationHandler",
        new ApplicationHandlerCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.model.Resource",
        new ResourceCBP());
    integration.addIntegrationProcessor(cl, "com.squarespace.jersey2.guice.GuiceServiceLocatorGeneratorImpl",
        new GuiceServiceLocatorGeneratorImplCBP());
    integration.addIntegrationProcessor(cl,
        "org.glassfish.jersey.ext.cdi1x.internal.SingleInjectionManagerStore",
        new SingleInjectionManagerStoreCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource resourceSource) {
    // Both conditions are needed: the resource check only proves that Jersey is visible, not that
    // this loader should run the plugin.
    return resourceSource.getClassResource("org.glassfish.jersey.server.ResourceConfig") != null
        && !shouldBeIgnored(cl);
  }

  private boolean shouldBeIgnored(ClassLoader cl) {
    try {
      // Loading ServerConfig reveals which loader defines Jersey; when that loader is cl itself,
      // the plugin runs here.
      Class<?> serverConfigClass = cl.loadClass("org.glassfish.jersey.server.ServerConfig");
      if (serverConfigClass != null) {
        // Jersey is loaded by another class loader: skip unless this loader has its own copy.
        ClassLoader serverLoader = serverConfigClass.getClassLoader();
        if (serverLoader != cl) {
          // When the plugin is not visible from the loader that defines Jersey, this throws
          // ClassNotFoundException, which is caught below as not ignored.
          Class<?> pluginClass = serverLoader.loadClass(Jersey2Plugin.class.getName());
          Logger logger = LoggerFactory.getLogger("Jersey2");
          logger.log("" + Jersey2Plugin.class.getName() + " in " + MiscUtil.dumpToString(cl)
              + " already has parent cl" + MiscUtil.dumpToString(pluginClass.getClassLoader())
              + " with same plugin, checking skipping condition...");
          // A loader with its own copy of ServerConfig.class still gets the plugin, even when a
          // parent defines Jersey.
          if (isLocalResource(cl, "org/glassfish/jersey/server/ServerConfig.class"))
          {
            logger.log("" + Jersey2Plugin.class.getName() + " in " + MiscUtil.dumpToString(cl)
                + " will run.");
            return false;
          } else {
            logger.log("Prevented loading " + Jersey2Plugin.class.getName() + " in "
                + MiscUtil.dumpToString(cl) + " as it is already loaded in "
                + MiscUtil.dumpToString(pluginClass.getClassLoader()));
            return true;
          }
        }
      }
      return false;
    }
    catch (ClassNotFoundException e) {
      return false;
    }
    catch (NoClassDefFoundError noClassDefFoundError) {
      return false;
    }
    catch (IOException e) {
      return false;
    }
  }

  private boolean isLocalResource(ClassLoader cl, String resourceName) throws IOException {
    // getResources normally includes the parent's results, so more URLs here than in the parent
    // means cl adds its own copy. Example: the parent finds 1 and cl finds 2, so the method
    // returns true. With no parent, both lists are the same and it returns false.
    List<URL> resources = Collections.list(cl.getResources(resourceName));
    List<URL> parentList = cl.getParent() != null ? Collections.list(cl.getParent().getResources(
        resourceName)) : resources;
    return resources.size() != parentList.size();
  }

  public String getId() {
    return "jersey2_plugin";
  }

  public String getName() {
    return "Jersey 2 plugin";
  }

  public String getDescription() {
    return "Support for Jersey 2 configuration reloading";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
