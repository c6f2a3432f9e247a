package com.talnolio.jrebel.android.studio;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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

  /** An Android Gradle project in the directory: its module app with an applicationId and a manifest. */
  public static Path androidProject(Path dir) throws IOException {
    Files.createDirectories(dir.resolve("app/src/main"));
    Files.writeString(dir.resolve("app/build.gradle"), "android { defaultConfig { applicationId 'com.example.app' } }\n");
    Files.writeString(dir.resolve("app/src/main/AndroidManifest.xml"), "<manifest package=\"com.example.app\"/>\n");
    return dir;
  }

  /** The project opened with the plug-in's project components. */
  public static Project openProject(Path dir) {
    Project project = new Project(dir.toFile());
    project.registerComponents(PLUGIN.getProjectComponents());
    return project;
  }

  /** Records what the IDE's notification bus is given (it logs each notification) until the appender is removed. */
  public static org.apache.log4j.Appender recordNotifications(List<String> notifications) {
    org.apache.log4j.Appender appender = new org.apache.log4j.AppenderSkeleton() {
      protected void append(org.apache.log4j.spi.LoggingEvent event) {
        notifications.add(event.getRenderedMessage());
      }

      public void close() {
      }

      public boolean requiresLayout() {
        return false;
      }
    };
    org.apache.log4j.Logger.getLogger("#com.intellij.notification.Notifications").addAppender(appender);
    return appender;
  }

  /** The JDK's VirtualMachineManager, which the plug-in's debugger component replaces with the wrapper. */
  public static Object virtualMachineManager(Object replacement) throws ReflectiveOperationException {
    java.lang.reflect.Field vmm = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl").getDeclaredField("vmm");
    vmm.setAccessible(true);
    Object before = vmm.get(null);
    if (replacement != null) vmm.set(null, replacement);
    return before;
  }
}
