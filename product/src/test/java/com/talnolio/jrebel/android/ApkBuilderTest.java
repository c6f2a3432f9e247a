package com.talnolio.jrebel.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.android.runtime.json.timeline.Timeline;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.spi.ToolProvider;
import java.util.Base64;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.android.AgentEndpoint;

/** Building and installing the APK with JRebel, against the adb and agent stand-ins. */
class ApkBuilderTest {
  @TempDir
  Path dir;

  /** A binary AndroidManifest.xml: {@code <manifest><application android:label="App"/></manifest>}. */
  static byte[] manifest() {
    StringPoolBuilder pool = new StringPoolBuilder();
    StartTagChunk manifest = new StartTagChunk();
    manifest.name = pool.intern("manifest");
    StringRef prefix = pool.intern("android");
    StringRef uri = pool.intern(StartTagChunk.ANDROID_NAMESPACE);
    StartTagChunk application = new StartTagChunk();
    application.name = pool.intern("application");
    application.addStringAttribute(pool, "label", "App");
    List<BufferConsumer> chunks = new ArrayList<>();
    chunks.add(namespace(0x100, prefix, uri));
    chunks.add(manifest);
    chunks.add(application);
    EndTagChunk applicationEnd = new EndTagChunk();
    applicationEnd.name = application.name;
    chunks.add(applicationEnd);
    EndTagChunk manifestEnd = new EndTagChunk();
    manifestEnd.name = manifest.name;
    chunks.add(manifestEnd);
    chunks.add(namespace(0x101, prefix, uri));
    return ClassNameMapper.writeXml(pool, chunks, 4096);
  }

  static BufferConsumer namespace(int type, StringRef prefix, StringRef uri) {
    ByteBuffer chunk = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
    chunk.putShort((short) type).putShort((short) 16).putInt(24).putInt(0).putInt(-1).putInt(prefix.index).putInt(uri.index);
    return new RawBytes(chunk.array());
  }

  @Test
  void theManifestGetsTheAgentsDeclarations() {
    ManifestOptions2 options = new ManifestOptions2();
    options.targetPackage = "com.example";
    options.jrebelVersion = "2.5.0";
    options.applicationVersion = "1";
    String xml = ClassNameMapper.toXml(ClassNameMapper.transform(manifest(), new ManifestVisitorFactory(null, options)));
    String application = xml.substring(xml.indexOf("<application"), xml.indexOf("</application>"));
    assertTrue(application.contains("android:label=\"App\"") && application.contains("android:largeHeap=\"true\"")
        && application.contains("<activity android:label=\"JRebel for Android\" android:name=\"com.talnolio.jrebel.android.boot.JRebelActivity\"")
        && application.contains("<action android:name=\"android.intent.action.MAIN\"")
        && application.contains("android:name=\"com.talnolio.jrebel.android.boot.AgentStatusService\" android:exported=\"true\"")
        && application.contains("android:name=\"com.talnolio.jrebel.android.version\" android:value=\"2.5.0\""), xml);
    String after = xml.substring(xml.indexOf("</application>"));
    assertTrue(after.contains("<instrumentation android:name=\"com.talnolio.jrebel.android.boot.JRebelInstrumentation\" android:targetPackage=\"com.example\"")
        && after.contains("<uses-permission android:name=\"android.permission.INTERNET\""), xml);
  }

  static void put(ZipOutputStream out, String name, byte[] data, boolean stored) throws Exception {
    ZipEntry entry = new ZipEntry(name);
    if (stored) {
      CRC32 crc = new CRC32();
      crc.update(data);
      entry.setMethod(ZipEntry.STORED);
      entry.setSize(data.length);
      entry.setCrc(crc.getValue());
    }
    out.putNextEntry(entry);
    out.write(data);
  }

  static byte[] read(ZipFile zip, String name) throws Exception {
    return zip.getInputStream(zip.getEntry(name)).readAllBytes();
  }

  /** The service for an app without the agent: the app's APK, the agent archive, the keystore and the SDK with the adb, zipalign
   * and dx stand-ins in the folder; with the given settings and layout entries. */
  static AppLauncher launcher(Path dir, java.util.Properties settings, String layout) throws Exception {
    Path base = dir.resolve("app-debug.apk");
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(base))) {
      put(out, "AndroidManifest.xml", manifest(), false);
      put(out, "resources.arsc", new byte[] {2, 0, 12, 0}, true);
      put(out, "classes.dex", new byte[] {1}, false);
      put(out, "META-INF/CERT.RSA", new byte[] {1}, false);
    }
    Path agentZip = dir.resolve("jr-android-agent.zip");
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(agentZip))) {
      put(out, "classes.dex", "dex\n035\0agent".getBytes(StandardCharsets.ISO_8859_1), false);
    }
    Path keystore = dir.resolve("debug.keystore");
    assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
        "-keystore", keystore.toString(), "-storepass", "android", "-keypass", "android", "-alias", "AndroidDebugKey",
        "-keyalg", "RSA", "-dname", "CN=Android Debug,O=Android,C=US", "-validity", "30").redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    Path sdk = Files.createDirectories(dir.resolve("sdk"));
    Path zipalign = Files.copy(Path.of("../stubs/android-sdk/build-tools/zipalign"), sdk.resolve("zipalign"));
    Path adb = Files.copy(Path.of("../stubs/android-sdk/platform-tools/adb"), Files.createDirectories(sdk.resolve("platform-tools")).resolve("adb"));
    // the dx stand-in as the build tools' dx.jar, which dexes the app's classes for the agent
    ToolProvider.findFirst("jar").get().run(System.out, System.err, "cfe", Files.createDirectories(sdk.resolve("lib")).resolve("dx.jar").toString(),
        "com.android.dx.command.dexer.Main", "-C", "../stubs/target/classes", "com/android/dx");
    zipalign.toFile().setExecutable(true);
    adb.toFile().setExecutable(true);
    Files.writeString(dir.resolve("layout.json"), "{\"layoutVersion\": 10, \"type\": \"gradle\", \"projectRoot\": \"" + dir
        + "\", \"sdkDir\": \"" + sdk + "\", \"buildToolsDir\": \"" + sdk + "\", \"applicationId\": \"com.example\", \"applicationVariant\": \"debug\","
        + " \"apks\": [{\"path\": \"" + base + "\"}], \"resourcePackages\": [{\"path\": \"" + base + "\"}], \"storeFile\": \"" + keystore + "\", \"storePassword\": \"android\","
        + " \"keyAlias\": \"AndroidDebugKey\", \"keyPassword\": \"android\"" + layout + "}");
    ProjectPathSource paths = new ProjectPathSource() {
      public Path getProjectRoot() {
        return dir;
      }

      public Path getSdkDir() {
        return sdk;
      }

      public Path getAgentArchive() {
        return agentZip;
      }

      public Path getPlatformToolsDir() {
        return sdk.resolve("platform-tools");
      }

      public Path getBuildToolsDir() {
        return sdk;
      }
    };
    Timeline timeline = new Timeline();
    return new AppLauncher(paths, new ProjectPaths2(dir, dir), LayoutProjectContext.create(dir, dir.resolve("layout.json")).getLayout(),
        new DeviceSession(new DeviceSpec(new AndroidSdk(sdk), DeviceTarget.DEFAULT)), SettingsLoader.parseSettings(settings),
        new ArtifactVersion("2.5.0", "2026-01-01T00:00:00Z"), new CompositeListener(), new License(), null, timeline, timeline.addWorker("Init"));
  }

  @Test
  void anAppWithoutTheAgentGetsTheApkBuiltSignedInstalledStartedAndConnected() throws Exception {
    AppLauncher launcher = launcher(dir, new java.util.Properties(), "");
    Path sdk = dir.resolve("sdk");
    Path keystore = dir.resolve("debug.keystore");
    AgentEndpoint agent = new AgentEndpoint(0, "com.example");
    ConnectionResult connection;
    try {
      agent.register(sdk.resolve("device"));
      connection = launcher.connect();
    } finally {
      agent.server.stop(0);
    }
    assertEquals("com.example", connection.initResult.applicationId);
    assertTrue(Files.exists(sdk.resolve("device/forward-" + agent.port())));
    Path apk = sdk.resolve("device/packages/com.example");
    try (ZipFile zip = new ZipFile(apk.toFile())) {
      assertTrue(ClassNameMapper.toXml(read(zip, "AndroidManifest.xml")).contains("JRebelActivity"));
      assertEquals("dex\n035\0agent", new String(read(zip, "classes.dex"), StandardCharsets.ISO_8859_1));
      assertEquals(ZipEntry.STORED, zip.getEntry("resources.arsc").getMethod());
      assertTrue(new String(read(zip, "jra-agent.properties"), StandardCharsets.UTF_8).contains("enableAgentLogInConsole=false"));
      assertTrue(zip.getEntry("assets/com.talnolio.jrebel.logo.png") != null && zip.getEntry("com.talnolio.logback-nop.xml") != null);
      byte[] manifest = read(zip, "META-INF/MANIFEST.MF");
      byte[] signatureFile = read(zip, "META-INF/CERT.SF");
      assertTrue(new String(signatureFile, StandardCharsets.UTF_8).contains("SHA1-Digest-Manifest: "
          + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(manifest))));
      CMSSignedData signature = new CMSSignedData(new CMSProcessableByteArray(signatureFile), read(zip, "META-INF/CERT.RSA"));
      assertTrue(signature.getSignerInfos().getSigners().iterator().next()
          .verify(new JcaSimpleSignerInfoVerifierBuilder().build(SigningKey.load(null, keystore.toFile(), "android", "android", "AndroidDebugKey").certificate)));
    }
  }
}
