/*
 * Models one Java installation, identified by its home directory and executable, and reports its
 * vendor, OS and major version. Instances are shared through a static cache keyed by home and
 * executable path, and an instance is rebuilt when its executable's modification time has
 * advanced. Properties load lazily in getVersionProperties: first from the home's release file,
 * and only if that yields nothing by running the executable with -XshowSettings:properties and
 * parsing its error output. isIBM can also start that run directly, merging its results into the
 * same map.
 */
package org.zeroturnaround.common.jvm;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Representation of some Java VM 'installation'
 */
public class JavaVM {

  private final static Log log = JRebelClientAdapter.getInstance().getLogger(JavaVM.class);

  /**
   * Keys are javaHome + "_" + pathToJava, with null printed as "null"; e.g. /opt/jdk with no
   * executable gives "/opt/jdk_null".
   */
  private static final Map<String, JavaVM> cacheByPath = new HashMap<String, JavaVM>();

  private static final int SYSTEM_PROP_EVAL_TIMEOUT_SECONDS = RebelConf.getInteger("rebel.ide.jvm_eval.timeout_seconds", 5);
  /**
   * With the default of 5 seconds this is a 5000 ms limit for the property-reading process.
   */
  private static final int SYSTEM_PROP_EVAL_TIMEOUT_MS_NORMAL = (int) TimeUnit.SECONDS.toMillis(SYSTEM_PROP_EVAL_TIMEOUT_SECONDS);

  private int javaVersionNumber = 0; // e.g. Java 1.8.0_162 -> is 8, Java 11.0.2 -> is 11

  private final File javaHome;
  private final String pathToJava;
  private final Map<String, String> javaProps = new HashMap<String, String>();

  /**
   * This is used for dirty check of the cached instance
   */
  private final long lastModified;
  private final boolean hasJ9VMFolder;

  /**
   * Set after the first executable run, even a failed one, so the process is started at most once
   * per instance.
   */
  private boolean propsFromExecRead = false;

  public JavaVM(File javaHome, String pathToJavaExe) {
    this.javaHome = javaHome != null ? javaHome.getAbsoluteFile() : null;
    this.pathToJava = JVMUtil.getCanonicalJavaPath(this.javaHome, pathToJavaExe);

    log.debug("JavaVM: javaHome={}", this.javaHome);
    log.debug("JavaVM: pathToJava={}", this.pathToJava);

    long lastModified = 0L;
    boolean hasJ9VMFolder = false;
    // The bare "java" command has no file to inspect, so lastModified stays 0 and the j9vm check
    // is skipped.
    if (!JVMUtil.DEFAULT_JAVA_EXE.equals(pathToJava)) {
      File javaFile = new File(pathToJava);
      lastModified = javaFile.lastModified();
      hasJ9VMFolder = new File(javaFile.getParent(), "j9vm").exists();
    }
    // used J9VM to detect java for IBM JVM etc
    this.lastModified = lastModified;
    this.hasJ9VMFolder = hasJ9VMFolder;

    log.debug("JavaVM: hasJ9VMFolder={} lastModified={}", hasJ9VMFolder, lastModified);
  }

  public static JavaVM getJavaJVM(String javaHome) {
    return getJavaJVM(new File(javaHome), null);
  }

  public static JavaVM getJavaJVM(File javaHome) {
    return getJavaJVM(javaHome, null);
  }

  public static JavaVM getJavaJVM(String javaHome, String pathToJava) {
    return getJavaJVM(javaHome != null ? new File(javaHome) : null, pathToJava);
  }

  public static JavaVM getJavaJVM(File javaHome, String pathToJava) {
    final String key = javaHome + "_" + pathToJava;
    JavaVM vm = cacheByPath.get(key);

    if (vm == null) {
      vm = new JavaVM(javaHome, pathToJava);
      cacheByPath.put(key, vm);
    } else {
      // checkDirty is true only when the executable still exists and its modification time is
      // newer than the one captured at construction.
      if (vm.checkDirty()) {
        // java executable changed since it was cached, re-create
        vm = new JavaVM(javaHome, pathToJava);
        cacheByPath.put(key, vm);
      }
    }

    return vm;
  }

  public String pathToJavaExe() {
    return pathToJava;
  }

  public File getJavaHome() {
    return javaHome;
  }

  public boolean isIBM() {
    if (hasJ9VMFolder) {
      return true;
    }

    // The lowercase "implementor" key comes from the release file's IMPLEMENTOR entry; when it is
    // absent, the vendor is taken from java.vm.vendor after running the executable.
    String vendor = getVersionProperties().get(JVMUtil.IMPLEMENTOR);
    if (vendor == null) {
      // no implementor known, read props from the java executable
      evaluateJavaExecProperties();
      vendor = getVersionProperties().get(JVMUtil.JAVA_VM_VENDOR);
    }

    return vendor != null && vendor.contains("IBM");
  }

  /**
   * @return {@code true} if this JVM installation is Java 9 or newer
   */
  public boolean isJava9OrLater() {
    return getJavaVersionNumber() >= 9;
  }

  public EnvironmentUtil.OS getOS() {
    // A missing os.name is passed as the empty string; an UNKNOWN result falls back to the OS this
    // process runs on.
    EnvironmentUtil.OS os = EnvironmentUtil.getOS(getVersionProperties().getOrDefault(JVMUtil.OS_NAME, ""));
    if (os != EnvironmentUtil.OS.UNKNOWN) {
      return os;
    }

    // fallback to execution env
    return EnvironmentUtil.getOs();
  }

  public String getDetailedVersion() {
    Map<String, String> props = getVersionProperties();
    StringBuilder jdkString = new StringBuilder();

    // location
    addProperty(jdkString, javaHome);
    addProperty(jdkString, pathToJava);

    // java versions
    addProperty(jdkString, props.get(JVMUtil.OS_NAME));
    addProperty(jdkString, props.get(JVMUtil.OS_ARCH));
    addProperty(jdkString, props.get(JVMUtil.JAVA_VERSION));
    addProperty(jdkString, props.get("java.vm.name"));
    addProperty(jdkString, props.get("java.vm.version"));
    addProperty(jdkString, props.get("java.vm.vendor"));
    addProperty(jdkString, props.get("implementor.version"));
    addProperty(jdkString, props.get("implementor"));

    // Each present value is prefixed with "_", and substring(1) drops the first one; pathToJava is
    // never null because getCanonicalJavaPath returns "java" for a null path, so the builder is
    // never empty here.
    return jdkString.substring(1);
  }

  private static void addProperty(StringBuilder jdkString, Object prop) {
    if (prop != null) {
      jdkString.append("_").append(prop.toString());
    }
  }

  /**
   * @return VM version properties
   */
  public Map<String, String> getVersionProperties() {
    // The returned map is the live field, not a copy, so later executable reads show up in it.
    synchronized (javaProps) {
      if (javaProps.size() != 0) {
        return javaProps;
      }

      evaluateReleaseFileProperties();

      // Any entry from the release file counts as loaded, so the executable is not run from here.
      if (javaProps.size() != 0) {
        return javaProps;
      }

      evaluateJavaExecProperties();

      return javaProps;
    }
  }

  /**
   * Reads java.version etc from the javaHome/release file, if there is one.
   */
  private void evaluateReleaseFileProperties() {
    // With a null javaHome this resolves "release" against the working directory.
    File release = new File(javaHome, "release");
    if (release.exists()) {
      try {
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(release)) {
          prop.load(in);
        }
        log.debug("Found properties: {} from '{}'", prop, javaHome);

        // store with normalized keys
        for (Map.Entry<Object, Object> entry : prop.entrySet()) {
          // Keys are normalized and surrounding quotes stripped, e.g. JAVA_VERSION="11.0.2"
          // becomes java.version -> 11.0.2.
          javaProps.put(((String)entry.getKey()).replace('_', '.').toLowerCase(),
                  entry.getValue().toString().trim().replaceAll("^\"|\"$", ""));
        }
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }
  }

  /**
   * Last resort method to get VM properties running 'java' with extra options.
   */
  private void evaluateJavaExecProperties() {
    if (propsFromExecRead) {
      return;
    }

    long start = System.currentTimeMillis();

    try {
      SafeExec.ExecResult result = new SafeExec("UTF-8")
              .setTimeOutInMs(SYSTEM_PROP_EVAL_TIMEOUT_MS_NORMAL)
              .setWorkDir(JVMUtil.DEFAULT_JAVA_EXE.equals(pathToJava) ? null : new File(pathToJava).getParentFile())
              .exec(pathToJava, "-XshowSettings:properties", "-version");

      log.info("Resolving system props finished with exitCode: {}", result.exitCode);
      synchronized (javaProps) {
        // The properties listing is read from error output; a line such as "    java.version =
        // 11.0.2" is stored as java.version -> 11.0.2, and lines without '=' are skipped. The exit
        // code is only logged.
        for (String line : result.errorOutput.split("\n")) {
          String[] parts = line.split("=");
          if (parts.length > 1) { // only key = value lines
            javaProps.put(parts[0].trim(), parts[1].trim());
          }
        }
      }
      log.debug("Updated props {}", javaProps);

    } catch (Exception e) {
      log.warn("Unable to read system properties, path: `{}`", pathToJava, e);
    } finally {
      propsFromExecRead = true;
      log.info("Evaluating jvm properties took {} ms", System.currentTimeMillis() - start);
    }
  }


  private boolean checkDirty() {
    File javaFile = new File(pathToJava);
    if (javaFile.exists()) {
      // A missing executable counts as unchanged, so the cached instance is kept.
      return javaFile.lastModified() > this.lastModified;
    } else {
      return false;
    }
  }

  private int getJavaVersionNumber() {
    if (javaVersionNumber == 0) {
      javaVersionNumber = lookupJavaVersionNumber();
    }
    return javaVersionNumber;
  }

  /**
   *   Legacy format (Java 8): java.version=1.8.0_172
   *   Java 9, 10: java.version=9.0.7, 10.0.1
   *   Java 11: java.version=11.0.2
   *
   * @return the java version number (e.g. 11 for Java 11.0.2)
   */
  private int lookupJavaVersionNumber() {
    String version = getVersionProperties().get("java.version");
    String[] parts = version != null ? version.split("\\.") : null;
    if (parts != null && parts.length >= 2) {
      try {
        // A leading "1" marks the legacy form: 1.8.0_172 gives 8, while 11.0.2 gives 11. A version
        // with no dot, such as "17", has one part and falls through to the default.
        return Integer.parseInt("1".equals(parts[0]) ? parts[1] : parts[0]);
      } catch (RuntimeException re) {
        // ignore
      }
    }
    log.warn("Evaluating jvm version failed from {} for {} will default to 9", version, javaHome);
    // Used when java.version is absent, has no dot, or does not parse.
    return 9; // assume that we've got v9 that is the closest match
  }
}
