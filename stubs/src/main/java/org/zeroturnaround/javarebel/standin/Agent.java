/*
 * Stand-in for the JRebel agent (the maker's agent can't be had): a -javaagent that does the agent's part for
 * plug-ins.
 *
 *   java -javaagent:stubs/target/stubs-1.0-SNAPSHOT.jar=<plug-in class or jar>[,...] -cp <app> <main>
 *
 * It creates each plug-in (a class name, or a jar whose manifest names it in "JavaRebel-Plugin"), calls
 * checkDependencies and, when it answers true and -Drebel.<id>=false is not set, preinit. The processors that the
 * plug-ins register then run on the classes the JVM loads. A class whose class file changed is reloaded, every
 * rebel.check_interval ms or when ReloaderFactory.getInstance().checkAndReload(klass) asks, and the cache cleaners and
 * class reload listeners are fired; the class load listeners hear of the classes loaded.
 */
package org.zeroturnaround.javarebel.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Resource;

public class Agent implements ClassFileTransformer {

  private static final Logger log = LoggerFactory.getLogger("Agent");

  private final ThreadLocal<Boolean> busy = new ThreadLocal<Boolean>();

  public static void premain(String args, Instrumentation inst) throws Exception {
    // defineReloadableClass calls ClassLoader.defineClass
    inst.redefineModule(Object.class.getModule(), Set.of(), Map.of(), Map.of("java.lang", Set.of(Agent.class.getModule())),
        Set.of(), Map.of());
    AgentIntegration.INSTANCE.setInstrumentation(inst);
    inst.addTransformer(new Agent());
    ClassLoader cl = ClassLoader.getSystemClassLoader();
    for (String arg : args == null ? new String[0] : args.split(",")) {
      String className = arg.trim();
      if (className.endsWith(".jar")) {
        try (JarFile jar = new JarFile(className)) {
          className = jar.getManifest().getMainAttributes().getValue("JavaRebel-Plugin");
        }
        inst.appendToSystemClassLoaderSearch(new JarFile(arg.trim()));
      }
      Plugin plugin = (Plugin) Class.forName(className, true, cl).getDeclaredConstructor().newInstance();
      if (!ConfigurationFactory.getInstance().isPluginEnabled(plugin.getId())) {
        log.infoEcho("Plugin {} is turned off", plugin.getId());
      } else if (plugin.checkDependencies(cl, new LoaderResourceSource(cl))) {
        plugin.preinit();
        log.infoEcho("Plugin {} ({}) is on", plugin.getId(), plugin.getName());
      } else {
        log.info("Plugin {} is off: its dependencies are missing", plugin.getId());
      }
    }
  }

  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain pd, byte[] bytes) {
    if (className == null || busy.get() != null) return null;
    busy.set(Boolean.TRUE);
    try {
      byte[] result = AgentIntegration.INSTANCE.process(loader, className.replace('/', '.'), bytes);
      return result == bytes ? null : result;
    } finally {
      busy.remove();
    }
  }

  /** Classes and resources as a class loader sees them. */
  static class LoaderResourceSource implements ClassResourceSource {
    private final ClassLoader cl;

    LoaderResourceSource(ClassLoader cl) {
      this.cl = cl;
    }

    public Resource getClassResource(String className) {
      return getLocalResource(className.replace('.', '/') + ".class");
    }

    public Resource getLocalResource(String name) {
      URL url = cl.getResource(name);
      return url == null ? null : new UrlResource(url);
    }

    public Resource[] getLocalResources(String name) {
      List<Resource> result = new ArrayList<Resource>();
      try {
        for (URL url : Collections.list(cl.getResources(name))) {
          result.add(new UrlResource(url));
        }
      } catch (IOException e) {
        log.error("Listing {} failed", name, e);
      }
      return result.toArray(new Resource[0]);
    }
  }

  static class UrlResource implements Resource {
    private final URL url;

    UrlResource(URL url) {
      this.url = url;
    }

    public byte[] getBytes() {
      try (InputStream in = url.openStream()) {
        return in.readAllBytes();
      } catch (IOException e) {
        return null;
      }
    }

    public long lastModified() {
      if ("file".equals(url.getProtocol())) {
        return new File(url.getPath()).lastModified();
      }
      try {
        return url.openConnection().getLastModified();
      } catch (IOException e) {
        return 0;
      }
    }

    public URL toURL() {
      return url;
    }

    public String toString() {
      return url.toString();
    }
  }
}
