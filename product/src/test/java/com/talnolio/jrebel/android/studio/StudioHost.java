package com.talnolio.jrebel.android.studio;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.application.Application;

import java.io.File;
import java.net.URL;

import org.jdom.input.SAXBuilder;

/**
 * Test helper: the Android Studio stand-in (the IDEA stand-in with JRebel for Android's plugin.xml), beside the IDEA
 * plug-in's host that other tests of this JVM start.
 */
public class StudioHost {
  public static final IdeaPluginDescriptor PLUGIN;

  static {
    try {
      URL url = StudioHost.class.getClassLoader().getResource("android-studio/META-INF/plugin.xml");
      PLUGIN = new IdeaPluginDescriptor(new File(url.toURI()).getParentFile().getParentFile(), new SAXBuilder().build(url).getRootElement());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** An application with the plug-in's application components. */
  public static Application application() {
    Application application = new Application();
    application.registerComponents(PLUGIN.getApplicationComponents());
    return application;
  }
}
