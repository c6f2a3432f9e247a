/*
 * Sets up the JRebel client inside the IDE as an application-wide component. The static block
 * picks the logging product before anything else runs. initComponent then registers the IDE
 * install, sends the client's console output to the plugin log, and calls refresh, which builds a
 * JRebelIntellij from the embedded jar path. The built instance lives in one field that getJRebel
 * returns and disposeComponent clears, so callers can get null before initialization, after
 * disposal, or when the build failed.
 */
package com.talnolio.javarebel.idea.plugin.activation;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.idea.plugin.EmbeddedJRebelPath;
import com.talnolio.javarebel.idea.plugin.IntellijInstall;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.jrebel.ide.common.IdeInstance;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelIntegration implements ApplicationComponent{

  static{
    // Runs once at class load, before any instance method, so the log product is set before
    // initComponent touches the client.
    Log.init(Log.Product.INTELLIJ);
  }

  private JRebel jRebel;

  public static JRebelIntegration getInstance(){
    // The component is looked up from the running application, so this works only once the IDE has
    // created the component.
    return ApplicationManager.getApplication().getComponent(JRebelIntegration.class);
  }

  public void initComponent(){
    // the remoting client keeps its servers in the IDE's settings
    IdeInstance.setInstance(new IntellijInstall());
    // the client's messages (remoting's sync errors too) go to idea.log
    ConsoleLog.setConsole(new ConsoleLog.IdeConsoleLogger(){
      public void error(String msg, Throwable t){
        RebelLog.error(msg, t);
      }

      public void error(String msg){
        RebelLog.error(msg);
      }

      public void warn(String msg, Throwable t){
        RebelLog.error(msg, t);
      }

      public void warn(String msg){
        RebelLog.warning(msg);
      }

      public void info(String msg){
        RebelLog.info(msg);
      }

      public void debug(String msg){
        RebelLog.debug(msg);
      }

      public boolean canLogDebug(){
        return false;
      }

      public void openConsole(){
      }
    });
    // The install and console are registered first, so the JRebel built in refresh finds them
    // already in place.
    refresh();
  }

  public void refresh(){
    try{
      // On any exception the field keeps its previous value, which stays null if no build has ever
      // succeeded.
      jRebel = new JRebelIntellij(new File(EmbeddedJRebelPath.getRebelPath()));
    }catch(Exception e){
      RebelLog.error(e);
    }
  }

  public JRebelLicensing getLicensing(){
    return JRebelLicensing.getInstance();
  }

  public JRebel getJRebel(){
    return jRebel;
  }

  public void disposeComponent(){
    jRebel = null;
  }

  @NotNull
  public String getComponentName(){
    return JRebelIntegration.class.getSimpleName();
  }
}
