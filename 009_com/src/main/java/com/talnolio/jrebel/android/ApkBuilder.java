/*
 * Produces a modified copy of an app's APK with the agent embedded, then signs, aligns and
 * installs it. buildApk gathers extra entries (a logo, a logging config, agent properties and
 * freshly built dex files) and repacks the base APK with them while rewriting its manifest. It
 * then signs and zipaligns the result under the same output path. The manifest options record the
 * agent version and the base APK's modification time, which isInstalled later compares with what
 * the running agent reports.
 */
package com.talnolio.jrebel.android;

import com.google.common.base.Predicate;
import com.talnolio.jrebel.android.runtime.json.timeline.Task;
import com.talnolio.jrebel.android.runtime.json.timeline.Worker;
import com.talnolio.jrebel.android.util.layout.ProjectLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.stream.slf4j.Slf4jStream;
import org.zeroturnaround.zip.ByteSource;
import org.zeroturnaround.zip.FileSource;
import org.zeroturnaround.zip.ZipEntrySource;
import org.zeroturnaround.zip.ZipUtil;
import org.zeroturnaround.zip.transform.ByteArrayZipEntryTransformer;

public class ApkBuilder {

  public static final Logger LOG = LoggerFactory.getLogger(ApkBuilder.class);

  public final DeviceSession device;
  public final ProjectLayout layout;
  public final Path projectDir;
  public final ProjectPaths2 buildDirs;
  private final ResourcePair signer;
  private final JrebelVersionProvider versionProvider;
  private final ManifestOptions manifestOptions;
  public final BuildTarget target;
  /**
   * Event counters; LVClosure increments soCount and nativeLibCount on this object.
   */
  public final EventLog options;
  public final boolean debuggable;

  private final BootStubGenerator shellBuilder;
  public final AgentProfile agentConfig;
  /**
   * Package-private so LVClosure can test entry names against it while counting native libraries.
   */
  final NativeLibFilter nativeLibFilter;
  public final DexSettings dexConfig;
  private final AgentConfig agentSettings;

  public ApkBuilder(DeviceSession device, ProjectLayout layout, Path projectDir,
                    ProjectPaths2 buildDirs, ResourcePair signer,
                    JrebelVersionProvider versionProvider, ManifestOptions manifestOptions,
                    BuildTarget target, EventLog options, boolean debuggable,
                    BootStubGenerator shellBuilder, AgentProfile agentConfig, DexSettings dexConfig,
                    AgentConfig agentSettings) {
    this.device = device;
    this.layout = layout;
    this.projectDir = projectDir;
    this.buildDirs = buildDirs;
    this.signer = signer;
    this.versionProvider = versionProvider;
    this.manifestOptions = manifestOptions;
    this.target = target;
    this.options = options;
    this.debuggable = debuggable;
    this.shellBuilder = shellBuilder;
    this.agentConfig = agentConfig;
    this.dexConfig = dexConfig;
    this.agentSettings = agentSettings;
    // Each builder creates its own filter instead of receiving one.
    this.nativeLibFilter = new NativeLibFilter();
  }

  /**
   * SneakyThrows lets checked exceptions such as IOException leave this method without being
   * declared.
   */
  @SneakyThrows
  public void buildApk(final Path baseJar, Path out, Worker w) {
    final ManifestOptions2 options = new ManifestOptions2();
    options.targetPackage = layout.getApplicationId();
    options.jrebelVersion = versionProvider.getJrebelVersion();
    // The modification-time string acts as a version stamp of the base APK; isInstalled compares
    // it later.
    options.applicationVersion = lastModified(baseJar);

    List<ZipEntrySource> srcs = new ArrayList<>();
    String logo = "/logo.png";
    final DateTime now = DateTime.now();
    // Within a fixed calendar window the festive logo replaces the default one; both go under the
    // same entry name.
    if (now.isAfter(new DateTime(2015, 12, 20, 0, 0)) && now.isBefore(new DateTime(2016, 1, 1, 0, 0))) {
      logo = "/logo_festive.png";
    }
    try (InputStream logoStream = getClass().getResourceAsStream(logo)) {
      srcs.add(new ByteSource("assets/com.talnolio.jrebel.logo.png", IOUtils.toByteArray(logoStream)));
    }
    try (InputStream logbackStream = getClass().getResourceAsStream("/logback-nop.xml")) {
      srcs.add(new ByteSource("com.talnolio.logback-nop.xml", IOUtils.toByteArray(logbackStream)));
    }
    // The agent properties are serialized in memory and added as the jra-agent.properties entry.
    // The console flag is always written, the log level only when one is configured.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    Properties agentProperties = new Properties();
    agentProperties.setProperty("enableAgentLogInConsole",
        Boolean.toString(agentSettings.logInConsole));
    if (agentSettings.logLevel != null) {
      agentProperties.setProperty("agentLogLevel", agentSettings.logLevel.toString());
    }
    agentProperties.store(buffer, null);
    buffer.flush();
    srcs.add(new ByteSource("jra-agent.properties", buffer.toByteArray()));

    Path dexesDir = null;
    try {
      dexesDir = buildDirs.getPath().resolve("dexes");
      // createDirectory fails if the directory already exists, so a dexes directory left in the
      // build directory stops this build.
      Files.createDirectory(dexesDir);

      // Builds the shell application and puts the agent and shell dex files into dexesDir
      BootStubGenerator.LOG.debug("Enabling shell application.");
      Path shellJar = shellBuilder.workDirs.getPath().resolve("shell.jar");
      try {
        Task jarTask = w.addTask("Create JAR");
        // hasShell reports whether a shell jar was produced; when it is false, shellJar is left
        // out of dexing.
        boolean hasShell = BootStubGenerator.createShellJar(baseJar, shellJar);
        jarTask.finish();
        // On Dalvik every dex input is merged into a single classes.dex. Otherwise the agent's
        // prebuilt classes.dex is copied as is, and the shell and extra jar go into further
        // numbered files with no gaps. With no shell but an extra jar, the extra becomes
        // classes2.dex; with both, the shell is classes2.dex and the extra classes3.dex.
        if (shellBuilder.vmType == VmType.Dalvik) {
          Task dexTask = w.addTask("Dex");
          List<Path> dexInputs = new ArrayList<>();
          dexInputs.add(shellBuilder.agentJar.getPath());
          if (hasShell) {
            dexInputs.add(shellJar);
          }
          if (shellBuilder.extraDexJar != null) {
            dexInputs.add(shellBuilder.extraDexJar);
          }
          shellBuilder.dexer.dexWithDefaults(dexesDir.resolve("classes.dex"), dexInputs);
          dexTask.finish();
        } else {
          Task unpackTask = w.addTask("Unpack");
          ZipUtil.unpackEntry(shellBuilder.agentJar.getPath().toFile(), "classes.dex",
              dexesDir.resolve("classes.dex").toFile());
          unpackTask.finish();
          if (hasShell) {
            Task dexTask = w.addTask("Dex");
            shellBuilder.dexer.dexWithDefaults(dexesDir.resolve("classes2.dex"), Arrays.asList(shellJar));
            dexTask.finish();
          }
          if (shellBuilder.extraDexJar != null) {
            Task extraUnpackTask = w.addTask("Unpack");
            String dexName = hasShell ? "classes3.dex" : "classes2.dex";
            ZipUtil.unpackEntry(shellBuilder.extraDexJar.toFile(), "classes.dex",
                dexesDir.resolve(dexName).toFile());
            extraUnpackTask.finish();
          }
        }
      } finally {
        // The shell jar is kept when the generator is configured to keep it.
        if (shellBuilder.deleteShellJar) {
          FileUtils.deleteQuietly(shellJar.toFile());
        }
      }

      // Each .dex file in the directory is added at the archive root under its own name, next to
      // the other extra entries.
      File[] files = dexesDir.toFile().listFiles();
      for (File dexFile : files) {
        if (dexFile.getName().endsWith(".dex")) {
          srcs.add(new FileSource(dexFile.getName(), dexFile));
        }
      }

      Task apkTask = w.addTask("Create APK");
      // Besides the entry predicate, the repack gets a transformer for AndroidManifest.xml and
      // srcs, which holds the logo, config, properties and dex entries gathered above.
      BundleWriter.repack(baseJar, out, new Predicate<String>() {
        @Override
        public boolean apply(String entry) {
          // matches the signature files and the dex files of the original archive
          return entry.equals("META-INF/MANIFEST.MF") ||
              entry.startsWith("META-INF/") &&
                  (entry.endsWith(".SF") || entry.endsWith(".RSA") || entry.endsWith(".DSA")
                      || entry.endsWith(".EC")) ||
              entry.startsWith("classes") && entry.endsWith(".dex");
        }
      }, "AndroidManifest.xml", new ByteArrayZipEntryTransformer() {
        @Override
        protected final byte[] transform(ZipEntry entry, byte[] bytecode) {
          LOG.debug("Original manifest:\n{}", manifestToString(bytecode));
          // The agent log flag is copied into the options at transform time, before the visitor
          // factory reads them.
          options.enableAgentLog = manifestOptions.enableAgentLog;
          byte[] patchedBytecode = ClassNameMapper
              .transform(bytecode, new ManifestVisitorFactory(manifestOptions, options));
          LOG.debug("Patched manifest:\n{}", manifestToString(patchedBytecode));
          return patchedBytecode;
        }
      }, srcs);
      apkTask.finish();
    } finally {
      // Deletes the dex directory and its contents even when repacking fails.
      FileUtils.deleteQuietly(dexesDir.toFile());
    }

    Task t = w.addTask("Sign");
    // Signing works on the repacked file and comes before alignment.
    signer.apkSigner.signApk(out);
    t.finish();

    t = w.addTask("Align");
    // For an output named app-jrebel.apk, the signed file is first moved to
    // unaligned-app-jrebel.apk in the same directory, and zipalign writes the result with 4-byte
    // alignment back under the original name.
    Path unaligned = out.resolveSibling("unaligned-" + out.getFileName());
    try {
      FileUtils.moveFile(out.toFile(), unaligned.toFile());
      String[] alignCommand = {signer.zipalign.getPath().toString(), "4", unaligned.toString(),
          out.toString()};
      // A non-zero exit or a run longer than one minute already fails inside execute;
      // ToolOutput.check then receives the captured output.
      ToolOutput.check(new ProcessExecutor(alignCommand).exitValueNormal().readOutput(true)
          .timeout(1, TimeUnit.MINUTES).redirectOutput(Slf4jStream.ofCaller().asDebug())
          .execute().getOutput());
    } finally {
      // The moved copy is removed whether or not zipalign succeeds; after a failure the output
      // path may not exist.
      FileUtils.deleteQuietly(unaligned.toFile());
    }
    t.finish();
  }

  /** Builds the APK from the app's APK and installs it on the device. */
  public void installApk(Worker w) throws IOException {
    // The output goes into the build directory, named after the application id with a
    // "-jrebel.apk" suffix, and only the first APK in the layout serves as the base.
    Path apk = buildDirs.getPath().resolve(layout.getApplicationId() + "-jrebel.apk");
    buildApk(layout.getApks().get(0).getPath(), apk, w);
    ApkInstaller.installApk(device, layout.getApplicationId(), apk, w);
  }

  /** Whether the agent runs in an APK built from the app's current APK by this version. */
  public boolean isInstalled(com.talnolio.jrebel.android.runtime.json.InitResult init) throws IOException {
    // Both values come from the same sources that buildApk writes into the manifest options, so a
    // new agent version or a touched APK makes this false.
    return versionProvider.getJrebelVersion().equals(init.agentVersion)
        && lastModified(layout.getApks().get(0).getPath()).equals(init.applicationVersion);
  }

  /**
   * Returns the exception text instead of throwing, so a manifest that cannot be rendered for the
   * debug log does not abort the transformation.
   */
  private static String manifestToString(byte[] buffer) {
    try {
      return ClassNameMapper.toXml(buffer);
    } catch (Exception e) {
      LOG.error("Parsing manifest failed:", e);
      return e.toString();
    }
  }

  /**
   * FileTime.toString gives an ISO-8601 form, so the same timestamp always yields the same string.
   */
  public static String lastModified(Path p) throws IOException {
    return Files.getLastModifiedTime(p).toString();
  }
}
