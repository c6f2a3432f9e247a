/*
 * Finds the system properties of a given Java executable by running it as a child process with a
 * helper jar, which is extracted into tmpDir, and parsing the XML that the process prints into a
 * name-to-value map. The public evaluateSystemProperties methods consult the per-instance
 * javaProps cache first. On a miss, execJavaAndReadMap calls getSystemEvaluationXml, which
 * extracts the jar and runs it through SafeExec, and then getPropertyNameValuePairs. Failures are
 * logged and produce an empty map, so nothing is cached and a later call tries again.
 */
package org.zeroturnaround.common.jvm;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JavaExeJVM extends AbstractJavaVM {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JavaExeJVM.class);
  
  /**
   * Read from configuration with a default of 2 seconds; the next line turns it into milliseconds,
   * so the default gives 2000 ms.
   */
  private static final int SYSTEM_PROP_EVAL_TIMEOUT_SECONDS = RebelConf.getInteger("rebel.ide.jvm_eval.timeout_seconds", 2);
  private static final int SYSTEM_PROP_EVAL_TIMEOUT_MS_NORMAL = (int) TimeUnit.SECONDS.toMillis(SYSTEM_PROP_EVAL_TIMEOUT_SECONDS);
  /**
   * 10 seconds, or 10000 ms, used only by cacheJvmProperties.
   */
  private static final int SYSTEM_PROP_EVAL_TIMEOUT_MS_LONG = (int) TimeUnit.SECONDS.toMillis(10);
  private static final String PROPERTIES_EVAL_LIBRARY_JAR = "zt-launchingsupport.jar";
  
  private final File tmpDir; // for cache of properties-eval-library

  private final String pathToJava;
  private final Map<String, String> javaProps = new HashMap<String, String>();
  private final long lastModified;
  private final boolean hasJ9VMFolder;
  
  private boolean hasLoggedStacktraceForEval = false;

  /**
   * The bare string "java" is treated as a command found through PATH rather than a file, so for
   * it lastModified stays 0 and hasJ9VMFolder stays false.
   */
  public JavaExeJVM(String pathToJavaExe, File tmpDir) {
    this.pathToJava = getCanonicalPath(pathToJavaExe);

    long lastModified = 0;
    boolean hasJ9VMFolder = false;
    log.debug("JavaExeJVM: pathToJava={}, tmpDir={}", pathToJava, tmpDir);
    if (!"java".equals(pathToJava)) {
      File javaFile = new File(pathToJava);
      lastModified = javaFile.lastModified();

      // A "j9vm" directory beside the executable is what marks this JVM as IBM in isIBM.
      hasJ9VMFolder = new File(javaFile.getParent(), "j9vm").exists();

    }
    this.lastModified = lastModified;
    this.hasJ9VMFolder = hasJ9VMFolder;
    log.debug("JavaExeJVM: hasJ9VMFolder={}", hasJ9VMFolder);
    this.tmpDir = tmpDir;
  }
  
  /**
   * Canonicalising resolves relative segments and links; if that throws IOException, the path is
   * kept exactly as given.
   */
  static private String getCanonicalPath(String pathToJava) {
    if ("java".equals(pathToJava))
      return "java";
    
    try {
      return new File(pathToJava).getCanonicalFile().getPath();
    } catch (IOException e) {
      log.warn(e);
      return pathToJava;
    }
  }

  @Override
  @NotNull
  public String pathToJavaExe() {
    return pathToJava;
  }

  @Override
  public long lastModified() {
    return lastModified;
  }

  @Override
  public boolean isIBM() {
    return hasJ9VMFolder || super.isIBM();
  }

  @Override
  @NotNull
  public Map<String, String> getVersionProperties() {
    // Uses the normal timeout, and the cache check means repeated calls do not start a new
    // process.
    return evaluateSystemProperties(JVMUtil.JVM_PROPERTIES);
  }
  
  @Override
  public void cacheJvmProperties() {
    log.debug("Trying to look up jvm properties with longer timeout of {} ms", SYSTEM_PROP_EVAL_TIMEOUT_MS_LONG);
    // The returned map is discarded; the call exists to fill javaProps with a longer timeout so
    // later getVersionProperties calls find a cache hit.
    evaluateSystemProperties(JVMUtil.JVM_PROPERTIES, SYSTEM_PROP_EVAL_TIMEOUT_MS_LONG);
  }
  
  @NotNull
  public Map<String, String> evaluateSystemProperties(@NotNull List<String> properties) {
    return evaluateSystemProperties(properties, SYSTEM_PROP_EVAL_TIMEOUT_MS_NORMAL);
  }
  
  @NotNull
  public Map<String, String> evaluateSystemProperties(@NotNull List<String> properties, int timeOutInMs) {
    // A hit needs every requested name to be present already. Otherwise the whole list is
    // evaluated again, and putAll overwrites any values already held for those names.
    if (javaProps.keySet().containsAll(properties)) {
      return javaProps;
    }
    javaProps.putAll(execJavaAndReadMap(properties, timeOutInMs));
    return javaProps;
  }
  
  @NotNull
  private File getPropertiesEvalLibrary() throws IOException {
    File launchingSupportJar = new File(tmpDir, PROPERTIES_EVAL_LIBRARY_JAR);

    // The jar is extracted only when it is absent or zero-length, so a previously truncated or
    // empty copy is replaced. The resource is looked up through JavaHomeJVM's class loader.
    if (!launchingSupportJar.isFile() || launchingSupportJar.length() == 0) {
      // bundled as a classpath resource,
      // needs to be extracted for runtime execution
      InputStream jarStream = JavaHomeJVM.class.getClassLoader().getResourceAsStream("lib/" + PROPERTIES_EVAL_LIBRARY_JAR);
      if (jarStream == null) {
        throw new IllegalStateException("lib/" + PROPERTIES_EVAL_LIBRARY_JAR + " not found");
      }
      
      OutputStream outStream = null;
      try {
        outStream = FileUtils.openOutputStream(launchingSupportJar);
        IOUtils.copy(jarStream, outStream);
      } finally {
        IOUtils.closeQuietly(outStream);
        IOUtils.closeQuietly(jarStream);
      }
    }
    
    // Checked again after the copy in case the extraction did not produce a regular file.
    if (!launchingSupportJar.isFile()) {
      throw new IOException(PROPERTIES_EVAL_LIBRARY_JAR + " not found at " + launchingSupportJar);
    }
    
    return launchingSupportJar;
  }
  
  private String getSystemEvaluationXml(@NotNull List<String> properties, int timeOutInMs) throws IOException {
    File launchingSupportJar = getPropertiesEvalLibrary().getAbsoluteFile();
    
    // building and exec'ing
    List<String> allArgs = new ArrayList<String>();
    // The command is: java -cp <jar> -Xmx16M -Dfile.encoding=UTF-8 SystemProperties <names...>.
    // The child's UTF-8 file encoding matches the UTF-8 decoding passed to SafeExec below.
    allArgs.add(this.pathToJava);
    allArgs.addAll(Arrays.asList("-cp", launchingSupportJar.getPath()));
    allArgs.add("-Xmx16M");
    allArgs.add("-Dfile.encoding=UTF-8");
    allArgs.add("org.zeroturnaround.launching.support.SystemProperties");
    allArgs.addAll(properties);
    
    log.debug("JavaExeJVM.evaluateSystemProperties command= {}", allArgs);    
    log.debug("Using timeout of {} ms", timeOutInMs);
    
    SafeExec.ExecResult result = new SafeExec("UTF-8")
      .setTimeOutInMs(timeOutInMs)
      .setWorkDir(getJavaWorkDir())
      .exec(allArgs.toArray(new String[0]));
    // Output on stderr or a nonzero exit code is only logged; the stdout text is still returned
    // and parsed.
    if(StringUtils.isNotBlank(result.errorOutput) || result.exitCode != 0) {
      log.warn("Resolving system props failed: `{}`, exitCode: {}, args: `{}`", result.errorOutput, result.exitCode, allArgs);
    }

    log.trace("System properties evaluation process output:\n{}\nerror:\n{}", result.output, result.errorOutput);
    return result.output;
  }
  
  @Nullable
  private File getJavaWorkDir() {
    // run from the directory of the java executable, if known
    if ("java".equals(pathToJava)) {
      // With null, SafeExec does not set a directory, so the child inherits this process's working
      // directory.
      return null;
    }
    return new File(pathToJava).getParentFile();
  }

  @NotNull
  private Map<String, String> execJavaAndReadMap(@NotNull List<String> properties, int timeOutInMs) {
    long start = System.currentTimeMillis();
    try {
      String xmlString = getSystemEvaluationXml(properties, timeOutInMs);
      Map<String, String> map = getPropertyNameValuePairs(xmlString);
      // Names missing from the output are stored as "". For example, requesting a and b when only
      // a is printed gives {a=..., b=""}, which lets the next cache check succeed.
      for (String prop : properties) {
        if (!map.containsKey(prop)) {
          map.put(prop, "");
        }
      }
      return map;
    }
    catch (Exception e) {
      // error occurs for example if java.exe missing
      String messageFormat = "Unable to read system properties, path: `{}`, props: {}";
      // The stack trace is logged only for the first failure of each instance; later failures log
      // just the message.
      if(hasLoggedStacktraceForEval) {
        log.warn(messageFormat, this.pathToJava, properties);
      } else {
        log.warn(messageFormat, this.pathToJava, properties, e);
        hasLoggedStacktraceForEval = true;
      }
      
      return Collections.emptyMap();
    }
    finally {
      log.info("Evaluating jvm properties took {} ms",System.currentTimeMillis() - start);
    }
  }

  @NotNull
  private Map<String, String> getPropertyNameValuePairs(@NotNull String xml) {
    // Blank output, or XML that XmlUtil cannot load, yields an empty map.
    if (StringUtils.isBlank(xml)) {
      return new HashMap<String, String>();
    }
    Map<String, String> map = new HashMap<String, String>();
    Document document = XmlUtil.loadXml(xml);
    if (null == document) return new HashMap<String, String>();
    Element envs = document.getDocumentElement();
    NodeList list = envs.getChildNodes();
    int length = list.getLength();
    // Only direct children of the root element named "property" are read. The name attribute maps
    // to the text content, and when a name is repeated the later value wins.
    for (int i = 0; i < length; ++i) {
      Node node = list.item(i);
      short type = node.getNodeType();
      if (type == Node.ELEMENT_NODE) {
        Element element = (Element) node;
        if ("property".equals(element.getNodeName())) {
          String name = element.getAttribute("name");
          String value = element.getTextContent();
          map.put(name, value);
        }
      }
    }
    return map;
  }
}
