/*
 * Rewrites a binary manifest as it streams through the visitor chain, adding entries through emit.
 * The application start tag is rebuilt from its raw bytes with a largeHeap attribute and emitted
 * in place of the original. When the application end tag arrives, the class emits a boot activity
 * with a MAIN intent filter, a crash activity, an exported service, two meta-data entries and,
 * optionally, a uses-library entry. These come before the end tag is forwarded, so they land
 * inside the application element. Two instrumentation entries and an INTERNET permission follow it
 * at the outer level.
 */
package com.talnolio.jrebel.android;

import java.nio.ByteBuffer;

import net.dongliu.apk.parser.struct.xml.XmlNodeEndTag;
import net.dongliu.apk.parser.struct.xml.XmlNodeStartTag;
import net.dongliu.apk.parser.utils.Buffers;

/**
 * Injects activity declaration for JRebelActivity into a binary AndroidManifest.xml file.
 */
public final class ManifestInjector extends ForwardingVisitor {
  /**
   * Supplies the version strings, the target package and whether to add the test runner library.
   */
  private final ManifestOptions2 config;
  /**
   * Every added name and value is interned here, and indices from the original application tag are
   * resolved through it.
   */
  private final StringPoolBuilder pool;

  public ManifestInjector(XmlVisitor delegate, StringPoolBuilder pool, ManifestOptions2 config) {
    super(delegate);
    this.pool = pool;
    this.config = config;
  }

  @Override
  public AttributeHandler visitStartTag(RawChunk chunk, XmlNodeStartTag tag) {
    if ("application".equals(tag.getName())) {
      // Re-read the original <application> tag so that it can be copied with an extra attribute.
      int oldPosition = chunk.buffer.position();
      chunk.buffer.position(chunk.chunkStart);
      ByteBuffer in = chunk.buffer;
      int namespace = in.getInt();
      int name = in.getInt();
      StartTagChunk copy = new StartTagChunk();
      // Only positive indices refer to a namespace string; zero or a negative value such as -1
      // leaves the copy without one.
      if (namespace > 0) {
        copy.namespace = pool.get(namespace);
      }
      copy.name = pool.get(name);
      Buffers.readUShort(in); // attributeStart: not relevant
      Buffers.readUShort(in); // attributeSize: not relevant
      int attributeCount = Buffers.readUShort(in);
      copy.idIndex = Buffers.readUShort(in);
      copy.classIndex = Buffers.readUShort(in);
      copy.styleIndex = Buffers.readUShort(in);
      // Attribute bytes are kept verbatim, so their string pool indices must remain valid in the
      // pool that is written out.
      for (int i = 0; i < attributeCount; i++) {
        // Each attribute takes 20 bytes and is copied as is.
        byte[] attribute = new byte[20];
        in.get(attribute);
        copy.attributes.add(new RawBytes(attribute));
      }
      // Restoring the position leaves the reader exactly where it was on entry, so its own parsing
      // continues unaffected.
      chunk.buffer.position(oldPosition);
      // The new attribute is appended after the copied ones.
      copy.addBooleanAttribute(pool, "largeHeap", true);
      emit(copy);
      // Returning null keeps the reader from decoding attributes, and because super is not called
      // the original start tag is never forwarded; only the copy reaches the output.
      return null;
    }
    return super.visitStartTag(chunk, tag);
  }

  @Override
  public void visitEndTag(RawChunk chunk, XmlNodeEndTag tag) {
    // <activity label="JRebel for Android" name="com.talnolio.jrebel.android.boot.JRebelActivity">
    //   <intent-filter>
    //     <action name="android.intent.action.MAIN" />
    //   </intent-filter>
    // </activity>
    if ("application".equals(tag.getName())) {
      // The emits below build a nested activity, intent-filter and action structure; each start
      // tag is closed by an end tag made with toEndTag, in reverse nesting order.
      StartTagChunk activity = new StartTagChunk();
      activity.name = pool.intern("activity");
      activity.addStringAttribute(pool, "label", "JRebel for Android");
      activity.addStringAttribute(pool, "name", "com.talnolio.jrebel.android.boot.JRebelActivity");
      emit(activity);
      {
        StartTagChunk intentFilter = new StartTagChunk();
        intentFilter.name = pool.intern("intent-filter");
        emit(intentFilter);
        {
          StartTagChunk intentAction = new StartTagChunk();
          intentAction.name = pool.intern("action");
          intentAction.addStringAttribute(pool, "name", "android.intent.action.MAIN");
          emit(intentAction);
          emit(toEndTag(intentAction));
        }
        emit(toEndTag(intentFilter));
      }
      emit(toEndTag(activity));

      // <activity theme="..." name="..." />
      {
        StartTagChunk crashActivity = new StartTagChunk();
        crashActivity.name = pool.intern("activity");
        // The theme attribute is built by hand: its name comes from pool.attributeName, and its
        // data is a ResourceValue rather than a string reference.
        AttributeChunk theme = new AttributeChunk();
        theme.namespace = pool.intern("http://schemas.android.com/apk/res/android");
        theme.name = pool.attributeName("theme");
        theme.data = new ResourceValue(16973840);
        crashActivity.attributes.add(theme);
        crashActivity.addStringAttribute(
            pool,
            "name",
            "com.talnolio.jrebel.android.boot.crash.JRebelCrashActivity");
        emit(crashActivity);
        emit(toEndTag(crashActivity));
      }

      // <service name="..." exported="true">
      {
        StartTagChunk statusService = new StartTagChunk();
        statusService.name = pool.intern("service");
        statusService.addStringAttribute(
            pool,
            "name", "com.talnolio.jrebel.android.boot.AgentStatusService");
        statusService.addBooleanAttribute(pool, "exported", true);

        emit(statusService);
        emit(toEndTag(statusService));
      }

      // <meta-data name="com.talnolio.jrebel.android.version" value="..." />
      addMetaData("com.talnolio.jrebel.android.version", config.jrebelVersion);

      // <meta-data name="com.talnolio.jrebel.android.applicationVersion" value="..." />
      addMetaData(
          "com.talnolio.jrebel.android.applicationVersion",
          config.applicationVersion);

      // <uses-library name="android.test.runner" />
      if (config.includeTestRunner) {
        StartTagChunk useTestRunner = new StartTagChunk();
        useTestRunner.name = pool.intern("uses-library");
        useTestRunner.addStringAttribute(pool, "name", "android.test.runner");
        emit(useTestRunner);
        emit(toEndTag(useTestRunner));
      }

      // Forwarding the application end tag here closes the element, so everything emitted above
      // sits inside application and everything below sits after it.
      super.visitEndTag(chunk, tag);

      // <instrumentation name="com.talnolio.jrebel.android.boot.JRebelInstrumentation" targetPackage="..."/>
      StartTagChunk instrumentation = new StartTagChunk();
      instrumentation.name = pool.intern("instrumentation");
      instrumentation.addStringAttribute(
          pool,
          "name",
          "com.talnolio.jrebel.android.boot.JRebelInstrumentation");
      instrumentation.addStringAttribute(
          pool,
          "targetPackage",
          config.targetPackage);
      emit(instrumentation);
      emit(toEndTag(instrumentation));

      // <instrumentation name="com.talnolio.jrebel.android.boot.crash.ShowCrashDialogInstrumentation" targetPackage="..."/>
      StartTagChunk errorInstrumentation = new StartTagChunk();
      errorInstrumentation.name = pool.intern("instrumentation");
      errorInstrumentation.addStringAttribute(
          pool,
          "name",
          "com.talnolio.jrebel.android.boot.crash.ShowCrashDialogInstrumentation");
      errorInstrumentation.addStringAttribute(
          pool,
          "targetPackage",
          config.targetPackage);
      emit(errorInstrumentation);
      emit(toEndTag(errorInstrumentation));

      // <uses-permission name="android.permission.INTERNET" />
      StartTagChunk internetPermission = new StartTagChunk();
      internetPermission.name = pool.intern("uses-permission");
      internetPermission.addStringAttribute(pool, "name", "android.permission.INTERNET");
      emit(internetPermission);
      emit(toEndTag(internetPermission));
      // Returning skips the final super call, which would otherwise forward the application end
      // tag a second time.
      return;
    }

    super.visitEndTag(chunk, tag);
  }

  /**
   * Emits an empty meta-data element with name and value string attributes, followed at once by
   * its end tag.
   */
  private void addMetaData(String key, String value) {
    StartTagChunk metaData = new StartTagChunk();
    metaData.name = pool.intern("meta-data");
    metaData.addStringAttribute(pool, "name", key);
    metaData.addStringAttribute(pool, "value", value);
    emit(metaData);
    emit(toEndTag(metaData));
  }

  /**
   * The end tag shares the namespace and name StringRef objects with the start tag, so both
   * resolve to the same pool entries.
   */
  private static EndTagChunk toEndTag(StartTagChunk tag) {
    EndTagChunk copy = new EndTagChunk();
    copy.namespace = tag.namespace;
    copy.name = tag.name;
    return copy;
  }
}
