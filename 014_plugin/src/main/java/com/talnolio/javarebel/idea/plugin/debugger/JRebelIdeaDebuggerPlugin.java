/*
 * Installs JRebel's debugger wrapper when the IDE starts. initComponent first registers the
 * specializers and then sets a global Configuration. That Configuration supplies one shared proxy
 * factory, a logger factory controlled by a custom JRebel property, the IDE identification values,
 * and event pumping. Only after that does it replace the virtual machine manager held in each JDI
 * implementation class with a wrapped one. The swap uses reflection on a static field, so later
 * debugger code that reads the manager from that class gets the wrapper.
 */
package com.talnolio.javarebel.idea.plugin.debugger;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.extensions.PluginId;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.proxy.FactoryBuilder;
import com.talnolio.jdi.proxy.IntellijProxyFactory;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.log.LoggerFactory;
import com.talnolio.jdi.util.log.StdOutLoggerFactory;
import com.talnolio.jrebel.idea.di.JbJdiIntegration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class JRebelIdeaDebuggerPlugin implements ApplicationComponent{
  public void initComponent(){
    // IDEA 2019.3+ debugs over JetBrains' JDI: the wrappers' proxies are then its mirror classes too
    JbJdiIntegration.registerSpecializers();
    // Built once and returned by every call to getWrapperProxyBuilder, so all wrappers share one
    // proxy factory.
    final FactoryBuilder proxyBuilder = new IntellijProxyFactory();
    Configuration.setInstance(new Configuration(){
      @Override
      public FactoryBuilder getWrapperProxyBuilder(){
        return proxyBuilder;
      }

      @Override
      public LoggerFactory getLoggerFactory(){
        StdOutLoggerFactory factory = new StdOutLoggerFactory();
        String logging = JRebelConfiguration.getDefault().getCustomProperty("rebel.idea_debugger_logging");
        // Only the exact string "true" turns logging on, and null is handled by the first check.
        // The flag is static and is never switched off here, so once it is set it stays set.
        if(logging != null && logging.equals("true")){
          StdOutLoggerFactory.setEnabled(true);
        }
        return factory;
      }

      @Override
      public long ideIdentificationAsCode(){
        // code identifying IntelliJ IDEA to the debugger wrapper
        return 288230376151711744L;
      }

      @Override
      public String ideIdentification(){
        final IdeaPluginDescriptor descriptor = PluginManager.getPlugin(PluginId.getId("JRebelPlugin"));
        // The descriptor is found by the plugin id "JRebelPlugin". The result joins the IDE
        // version name, its build number and that plugin's version.
        return ApplicationInfo.getInstance().getVersionName() + " " + ApplicationInfo.getInstance().getBuild().asString()
               + " JRebel plugin: " + descriptor.getVersion();
      }

      @Override
      public boolean pumpEvents(){
        return true;
      }
    });

    // Each candidate class is tried on its own. If a class is absent or lacks the expected method
    // or field, its exception is printed and the loop goes on to the next name.
    for(String jdi : new String[]{"com.jetbrains.jdi.VirtualMachineManagerImpl", "com.sun.tools.jdi.VirtualMachineManagerImpl"})
    try{
      Class clazz = Class.forName(jdi);
      Method method = clazz.getDeclaredMethod("virtualMachineManager");
      // The static accessor returns the current manager, which is wrapped and then written back
      // into the private static field.
      Object vmm = method.invoke(null);
      Field field = clazz.getDeclaredField("vmm");
      field.setAccessible(true);
      field.set(null, JRWrapper.wrapVirtualMachineManager(vmm));
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  public void disposeComponent(){

  }

  @NonNls
  @NotNull
  public String getComponentName(){
    return "JRebelIdeaDebuggerPlugin";
  }
}
