package com.talnolio.jrebel.android;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Building the APK with JRebel: the binary manifest gets the agent's activities, service and instrumentations. */
class ApkBuilderTest {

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
}
