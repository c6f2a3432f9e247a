/*
 * Registers bytecode processors that patch four AspectJ classes as they load, so that woven and
 * generated classes work with class reloading. preinit does the registering, unless AspectJ's
 * load-time agent is already loaded. checkDependencies decides whether the plugin applies at all,
 * and the other methods only describe it.
 */
package com.talnolio.javarebel.aspectj;

import com.talnolio.javarebel.aspectj.cbp.AjCBP;
import com.talnolio.javarebel.aspectj.cbp.ClassLoaderRepositoryCBP;
import com.talnolio.javarebel.aspectj.cbp.FactoryCBP;
import com.talnolio.javarebel.aspectj.cbp.Java15AnnotationFinderCBP;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

public class AspectJPlugin implements Plugin {
  
  public void preinit() {
    // Processors are registered against this plugin's own loader, which is also the loader checked
    // for the agent class.
    ClassLoader cl= AspectJPlugin.class.getClassLoader();
    // When the agent class is already loaded through this loader, a banner asks for the agent
    // order to change and the method returns without registering any processor.
    if (ReloaderUtil.isLoadedClass(cl, "org.aspectj.weaver.loadtime.Agent")) {
      Logger log= LoggerFactory.getLogger("AspectJ");
      log.warnEcho("");
      log.warnEcho("#################################################################");
      log.warnEcho("!!! Move jrebel agent before AspectJ agent in jvm arguments.");
      log.warnEcho("#################################################################");
      log.warnEcho("");
      return;
    }
    // Each processor is keyed by the name of the class it rewrites.
    IntegrationFactory.getInstance().addIntegrationProcessor(cl, "org.aspectj.weaver.loadtime.Aj", new AjCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(cl, "org.aspectj.weaver.reflect.Java15AnnotationFinder", new Java15AnnotationFinderCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(cl, "org.aspectj.apache.bcel.util.ClassLoaderRepository", new ClassLoaderRepositoryCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(cl, "org.aspectj.runtime.reflect.Factory", new FactoryCBP());
  }

  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // The plugin applies when either the weaver's load-time adapter or the runtime Factory can be
    // found, so a runtime-only setup still gets the Factory metrics patch.
    return (crs.getClassResource("org.aspectj.weaver.loadtime.ClassPreProcessorAgentAdapter") != null || crs.getClassResource("org.aspectj.runtime.reflect.Factory") != null );
  }

  @Override
  public String getId() {
    return "aspectj_plugin";
  }

  @Override
  public String getName() {
    return "AspectJ Plugin";
  }

  @Override
  public String getDescription() {
    return "<li>Enables the load-time-weaving of AspectJ aspects. Can alter class loading/initialization order during startup.</li>";
  }

  @Override
  public String getAuthor() {
    return null;
  }

  @Override
  public String getWebsite() {
    return null;
  }

}
