package com.talnolio.javarebel.idea.plugin.activation;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.idea.plugin.EmbeddedJRebelPath;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;

public class JRebelIntegration implements ApplicationComponent{

  private JRebel jRebel;

  public static JRebelIntegration getInstance(){
    return ApplicationManager.getApplication().getComponent(JRebelIntegration.class);
  }

  public void initComponent(){
    refresh();
  }

  public void refresh(){
    try{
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
