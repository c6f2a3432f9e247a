/*
 * Wires an IdeGradleBuildListener into a project's GradleBuildInvoker in two ways. The
 * before-build callback goes into a factory object that is placed in the invoker's private
 * myTaskExecutorFactory field. The after-build callback is registered through the invoker's own
 * add method. The code is not compiled against the factory class: its bytecode is read from this
 * plugin's resources, defined inside the classloader that loaded GradleBuildInvoker on first use,
 * and cached in a static field. setLastBuildStatusInIdeInternals does nothing.
 */
package com.zt.jrebel.android.studio.compat;

import com.android.tools.idea.gradle.project.build.invoker.GradleBuildInvoker;
import com.intellij.openapi.project.Project;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GradleBuildListenerCompat23c3 implements GradleBuildListenerCompat {

  private static final Logger log = LoggerFactory.getLogger(GradleBuildListenerCompat23c3.class);

  private static final String JREBEL_FACTORY_CLASS_NAME = "com.android.tools.idea.gradle.project.build.invoker.JRebelAndroidGradleBuildInvokerFactory23c3";
  /**
   * Turns the binary class name into an absolute resource path, so a.b.C becomes /a/b/C.class; the
   * leading slash makes getResourceAsStream search from the classpath root rather than from this
   * class's package.
   */
  private static final String JREBEL_FACTORY_RESOURCE_NAME = "/" + JREBEL_FACTORY_CLASS_NAME.replace(".", "/") + ".class";

  /**
   * Stays null until a define succeeds; a failed attempt leaves it null, so the next
   * addBuildListener call tries again.
   */
  private static volatile Class<?> gradleBuildInvokerFactoryClass;

  private void loadClassToIdeClassloader() {
    ClassLoader ideClassloader = GradleBuildInvoker.class.getClassLoader();
    try {
      byte[] clazzBytecode = IOUtils.toByteArray(
          GradleBuildListenerCompat23c3.class.getResourceAsStream(JREBEL_FACTORY_RESOURCE_NAME));

      // defineClass is protected on ClassLoader, so it is reached by reflection; offset 0 and the
      // full array length define the whole resource as one class.
      Method defineClassMethod = ClassLoader.class
          .getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
      defineClassMethod.setAccessible(true);
      gradleBuildInvokerFactoryClass = (Class<?>) defineClassMethod
          .invoke(ideClassloader, JREBEL_FACTORY_CLASS_NAME, clazzBytecode, 0, clazzBytecode.length);
    } catch (Exception e) {
      log.debug("Failed to inject our implementation to IDE classloader {}", GradleBuildInvoker.class.getClassLoader(), e);
      throw new RuntimeException("Failed to load JRebel for Android class with IDE classloader", e);
    }
  }

  @Override
  public synchronized void addBuildListener(Project project, IdeGradleBuildListener listener) {

    if (gradleBuildInvokerFactoryClass == null) {
      loadClassToIdeClassloader();
    }

    GradleBuildInvoker gradleBuildInvoker = GradleBuildInvoker.getInstance(project);

    final Object factoryInstance;
    try {
      Constructor<?> constructor = gradleBuildInvokerFactoryClass.getDeclaredConstructor(Runnable.class);
      constructor.setAccessible(true);
      // The cast gives the method reference a Runnable target, which matches the constructor
      // looked up just above.
      factoryInstance = constructor.newInstance((Runnable) listener::beforeBuild);
    } catch (Exception e) {
      log.debug("Failed to instantiate class from IDE classloader", e);
      throw new RuntimeException("Failed to instantiate class JRebelGradleBuildInvokerFactory through reflection", e);
    }
    try {
      Field field = GradleBuildInvoker.class.getDeclaredField("myTaskExecutorFactory");
      field.setAccessible(true);
      field.set(gradleBuildInvoker, factoryInstance);
    } catch (Exception e) {
      log.debug("Failed to replace myTaskExecutorFactory", e);
      throw new RuntimeException("Failed to set up before Gradle listener", e);
    }

    // The build result is ignored, so afterBuild runs whatever the outcome.
    gradleBuildInvoker.add(result -> listener.afterBuild());
  }

  @Override
  public void setLastBuildStatusInIdeInternals(Project project, boolean success) {

  }
}
