package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.classinfo.ClassInfoRegistryClient;
import com.talnolio.licensing.UserLicense;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClassNameMapper {

  /** "a/b/C" or "a/b/C.class" gives "a.b.C". */
  public static String toClassName(String name) {
    if (name.endsWith(".class")) {
      name = name.substring(0, name.length() - ".class".length());
    }
    return name.replace('/', '.');
  }

  /** The name the runtime keeps a class under ("a.b.C") for an internal name. */
  public static String mapClassName(String internalName) {
    return toClassName(internalName);
  }

  /** The same as mapClassName, under the name the class records use. */
  public static String map(String internalName) {
    return mapClassName(internalName);
  }

  /** The name the reload state keeps a class under ("a/b/C"), for a class file path or a versioned internal name. */
  public static String toRuntimeName(String name) {
    return com.talnolio.jrebel.android.runtime.reload.runtime.Conventions.originalClassName(name.endsWith(".class")
        ? name.substring(0, name.length() - ".class".length()) : name);
  }

  /** "a/b/C" gives "a.b.C". */
  public static String toJdkName(String runtimeName) {
    return runtimeName.replace('/', '.');
  }

  /** Whether the class is one of the app's generated resource classes (R.layout, R.id, ...). */
  public static boolean isResourceClass(String className) {
    return className.substring(className.lastIndexOf('.') + 1).startsWith("R$");
  }

  /** A class name as the logs show it: that of the app's class, for a class that JRebel generated from it. */
  public static String toDisplayName(String className) {
    return com.talnolio.jrebel.android.runtime.reload.runtime.Conventions.originalClassName(className);
  }

  /** An output at the path: a jar (opened at its first entry) where the path names one, else a directory. */
  public static EntryOutput createOutput(final java.nio.file.Path path) {
    String name = path.getFileName().toString();
    if (!name.endsWith(".jar") && !name.endsWith(".zip")) {
      return new DirectoryOutput(path);
    }
    return new ZipOutput(path) {
      private java.util.zip.ZipOutputStream stream;

      @Override
      protected java.util.zip.ZipOutputStream openStream() {
        if (stream == null) {
          try {
            java.nio.file.Files.createDirectories(path.toAbsolutePath().getParent());
            stream = new java.util.zip.ZipOutputStream(java.nio.file.Files.newOutputStream(path));
          } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
          }
        }
        return stream;
      }
    };
  }

  /** Whether the class is one that JRebel generates (versioned or accessor class), left out of the reflection info. */
  public static boolean isExcluded(String name) {
    return com.talnolio.jrebel.android.runtime.reload.runtime.Conventions.isGeneratedClass(name.replace('/', '.'));
  }

  /** Whether the runtime has class info for the class. */
  public static boolean isMapped(String className) {
    return ClassInfoRegistryClient.getInstance().getClassInfo(className) != null;
  }

  /** The sum of the values that are set, or null when none is. */
  public static Long sum(Long[] values) {
    Long result = null;
    for (Long value : values) {
      if (value != null) {
        result = result == null ? value : result + value;
      }
    }
    return result;
  }

  public static Integer sum(Integer[] values) {
    Integer result = null;
    for (Integer value : values) {
      if (value != null) {
        result = result == null ? value : result + value;
      }
    }
    return result;
  }

  /** When the JVM of the service started, and when ServiceBoot.main was entered. */
  public static long bootStartTime = java.lang.management.ManagementFactory.getRuntimeMXBean().getStartTime();
  public static long startTime;

  public static Boolean defaultSharding() {
    return Boolean.FALSE;
  }

  /** -DclassDump=a.b.C,a.b.*,*Fragment* dumps the named classes, packages and name fragments. */
  public static ClassDumper parseClassDump(String value) {
    ClassDumper dumper = new ClassDumper();
    for (String part : value.split(",")) {
      part = part.trim();
      if (part.startsWith("*") && part.endsWith("*") && part.length() > 1) {
        dumper.nameFragments.add(part.substring(1, part.length() - 1));
      } else if (part.endsWith("*")) {
        dumper.packagePrefixes.add(part.substring(0, part.length() - 1));
      } else if (!part.isEmpty()) {
        dumper.exactNames.put(part, part);
      }
    }
    dumper.enabled = true;
    return dumper;
  }

  /** The paths of the distribution that holds the given class; the SDK is ANDROID_HOME's. */
  public static ProjectPathSource pathSourceFor(Class<?> type) {
    Path location;
    try {
      location = Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    } catch (Exception e) {
      location = Paths.get("").toAbsolutePath();
    }
    String sdk = System.getenv("ANDROID_HOME");
    return new ProjectPaths(new ProjectDirectory(location.getParent()), new SdkPaths(sdk == null ? null : new File(sdk)));
  }

  public static UserLicense readUserLicense(byte[] data) throws IOException, ClassNotFoundException {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
      return (UserLicense) in.readObject();
    }
  }

  /** Verifies the license's signature with the product's public key. */
  public static boolean verify(UserLicense userLicense, LicenseData licenseData) {
    PublicKey key = new KeyProvider().getPublicKey();
    if (key == null || userLicense.getSignature() == null) {
      return false;
    }
    try {
      Signature signature = Signature.getInstance("SHA1withRSA");
      signature.initVerify(key);
      signature.update(userLicense.getLicense());
      return signature.verify(userLicense.getSignature());
    } catch (GeneralSecurityException e) {
      return false;
    }
  }

  public static BuildToolType detectBuildTool(Path root) {
    if (Files.exists(root.resolve("build.gradle")) || Files.exists(root.resolve("settings.gradle"))) {
      return BuildToolType.GRADLE;
    }
    if (Files.exists(root.resolve("build.xml"))) {
      return BuildToolType.ANT;
    }
    if (Files.exists(root.resolve(".project")) && Files.exists(root.resolve("AndroidManifest.xml"))) {
      return BuildToolType.ECLIPSE_ADT;
    }
    throw new IllegalStateException("No Android project in " + root);
  }

  public static Document parseManifest(Path manifestFile) throws Exception {
    try (InputStream in = Files.newInputStream(manifestFile)) {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }
  }

  public static String readApplicationId(Element manifest) {
    return manifest.getAttribute("package");
  }

  public static Path findRebelDataDir(Path root) {
    return root.resolve("bin").resolve("jrebel");
  }

  /** The layout of an Ant project: its manifest, bin/ and the SDK of local.properties. */
  public static AndroidProjectLayout scanLayout(Path root) throws Exception {
    AndroidProjectLayout layout = new AndroidProjectLayout();
    layout.type = BuildToolType.ANT.name();
    layout.projectRoot = root;
    layout.rebelDataDir = findRebelDataDir(root);
    layout.applicationId = readApplicationId(parseManifest(root.resolve("AndroidManifest.xml")).getDocumentElement());
    Path localProperties = root.resolve("local.properties");
    if (Files.exists(localProperties)) {
      Properties properties = new Properties();
      try (InputStream in = Files.newInputStream(localProperties)) {
        properties.load(in);
      }
      String sdkDir = properties.getProperty("sdk.dir");
      layout.sdkDir = sdkDir == null ? null : Paths.get(sdkDir);
    }
    return layout;
  }

  public static Integer sum(Integer value, int add) {
    return value == null ? add : value + add;
  }

  /** The Gson of the service's HTTP API. */
  public static com.google.gson.Gson createGson() {
    return new com.google.gson.GsonBuilder().create();
  }

  /** The body of an HTTP request, as long as its content-length says. */
  public static byte[] readBody(com.zt.jrebel.android.http.NanoHTTPD.IHTTPSession request) throws IOException {
    String length = request.getHeaders().get("content-length");
    byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
    new java.io.DataInputStream(request.getInputStream()).readFully(body);
    return body;
  }

  /** Runs `pm install` and turns its "Failure [CODE]" into the exception of the reason. */
  public static void executeInstall(org.zeroturnaround.exec.ProcessExecutor install) {
    String output = AdbRunner.execute(install.readOutput(true)).getOutput().getString();
    if (output.contains("Success")) {
      return;
    }
    if (output.contains("Could not access the Package Manager")) {
      throw new com.talnolio.jrebel.android.util.install.CouldNotAccessPackageManagerException();
    }
    com.talnolio.jrebel.android.util.install.ReinstallIncompatibleException.throwIfIncompatible(output);
    com.talnolio.jrebel.android.util.install.InstallConflictException.throwIfConflict(output);
    String code = org.apache.commons.lang3.StringUtils.substringBetween(output, "Failure [", "]");
    if ("INSTALL_FAILED_INSUFFICIENT_STORAGE".equals(code)) {
      throw new com.talnolio.jrebel.android.util.install.InsufficientStorageException();
    } else if ("INSTALL_FAILED_ALREADY_EXISTS".equals(code)) {
      throw new com.talnolio.jrebel.android.util.install.AlreadyExistsException();
    } else if ("INSTALL_FAILED_OLDER_SDK".equals(code)) {
      throw new com.talnolio.jrebel.android.util.install.OlderSdkException();
    } else if (code != null && code.startsWith("INSTALL_PARSE_FAILED_MANIFEST")) {
      throw new com.talnolio.jrebel.android.util.install.ManifestParseException();
    }
    throw new com.talnolio.jrebel.android.util.install.PackageManagerFailure(code != null ? code : output.trim());
  }

  /** Runs `adb uninstall`. */
  public static void uninstall(DeviceSession session, String packageName) {
    String output = AdbRunner.execute(session.command("uninstall", packageName).readOutput(true)).getOutput().getString();
    if (!output.contains("Success")) {
      throw new com.talnolio.jrebel.android.util.install.UninstallFailedException();
    }
  }

  // the binary XML (AndroidManifest.xml) writer

  public static void writeRef(java.nio.ByteBuffer out, StringRef ref) {
    out.putInt(ref == null ? -1 : ref.index);
  }

  /** Reads a binary XML document through the factory's visitor and writes what it emits. */
  public static byte[] transform(byte[] bytes, XmlVisitorFactory factory) {
    java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    XmlChunkReader reader = new XmlChunkReader(buffer);
    StringPoolBuilder pool = new StringPoolBuilder();
    java.util.List<BufferConsumer> chunks = new java.util.ArrayList<>();
    XmlVisitor writer = new XmlVisitor() {
      public void visitDocument(RawChunk chunk) {
      }

      public void visitStringPool(RawChunk chunk, net.dongliu.apk.parser.struct.StringPool strings) {
      }

      public void visitResourceMap(RawChunk chunk, long[] resourceIds) {
      }

      public AttributeHandler visitStartTag(RawChunk chunk, net.dongliu.apk.parser.struct.xml.XmlNodeStartTag tag) {
        chunks.add(chunk);
        return null;
      }

      public void visitEndTag(RawChunk chunk, net.dongliu.apk.parser.struct.xml.XmlNodeEndTag tag) {
        chunks.add(chunk);
      }

      public void visitCData(RawChunk chunk, net.dongliu.apk.parser.struct.xml.XmlCData data) {
        chunks.add(chunk);
      }

      public void visitNamespaceStart(RawChunk chunk, net.dongliu.apk.parser.struct.xml.XmlNamespaceStartTag tag) {
        chunks.add(chunk);
      }

      public void visitNamespaceEnd(RawChunk chunk, net.dongliu.apk.parser.struct.xml.XmlNamespaceEndTag tag) {
        chunks.add(chunk);
      }

      public void emit(BufferConsumer chunk) {
        chunks.add(chunk);
      }
    };
    XmlVisitor visitor = new StringPoolVisitor(new ResourceMapVisitor(factory.wrapVisitor(writer, pool), new ResourceTable(pool)),
        new StringPoolHolder(pool));
    reader.visitor = visitor;
    net.dongliu.apk.parser.struct.ChunkHeader header;
    while ((header = reader.readChunkHeader()) != null) {
      RawChunk chunk = reader.newChunk(header);
      int end = chunk.chunkStart - header.getHeaderSize() + (int) header.getChunkSize();
      switch (header.getChunkType()) {
        case 3:
          visitor.visitDocument(chunk);
          continue; // the document holds the other chunks
        case 1:
          reader.strings = net.dongliu.apk.parser.utils.ParseUtils.readStringPool(reader.buffer,
              (net.dongliu.apk.parser.struct.StringPoolHeader) header);
          visitor.visitStringPool(chunk, reader.strings);
          break;
        case 384:
          long[] ids = new long[(end - chunk.chunkStart) / 4];
          for (int i = 0; i < ids.length; i++) {
            ids[i] = net.dongliu.apk.parser.utils.Buffers.readUInt(reader.buffer);
          }
          visitor.visitResourceMap(chunk, ids);
          break;
        case 258:
          reader.readStartTag(chunk);
          break;
        case 259:
          reader.buffer.getInt();
          net.dongliu.apk.parser.struct.xml.XmlNodeEndTag tag = new net.dongliu.apk.parser.struct.xml.XmlNodeEndTag();
          tag.setName(reader.strings.get(reader.buffer.getInt()));
          visitor.visitEndTag(chunk, tag);
          break;
        case 256:
          visitor.visitNamespaceStart(chunk, new net.dongliu.apk.parser.struct.xml.XmlNamespaceStartTag());
          break;
        case 257:
          visitor.visitNamespaceEnd(chunk, new net.dongliu.apk.parser.struct.xml.XmlNamespaceEndTag());
          break;
        default:
          visitor.visitCData(chunk, new net.dongliu.apk.parser.struct.xml.XmlCData());
      }
      reader.buffer.position(end);
    }
    return writeXml(pool, chunks, bytes.length * 2 + factory.getMode());
  }

  /** A binary XML document: its string pool (UTF-16), the resource map of the attribute names, then the chunks. */
  public static byte[] writeXml(StringPoolBuilder pool, java.util.List<BufferConsumer> chunks, int capacity) {
    java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(capacity).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    out.position(8);
    int count = pool.strings.size();
    int poolStart = out.position();
    out.putShort((short) 1).putShort((short) 28).putInt(0).putInt(count).putInt(0).putInt(0).putInt(28 + 4 * count).putInt(0);
    int offsets = out.position();
    out.position(offsets + 4 * count);
    int mapped = 0;
    for (StringRef ref : pool.strings) {
      out.putInt(offsets + 4 * ref.index, out.position() - (offsets + 4 * count));
      int length = ref.value.length();
      if (length > 0x7fff) {
        out.putShort((short) (0x8000 | (length >> 16)));
      }
      out.putShort((short) length);
      for (char c : ref.value.toCharArray()) {
        out.putChar(c);
      }
      out.putShort((short) 0);
      if (ref.resourceId != 0) {
        mapped = ref.index + 1;
      }
    }
    while (out.position() % 4 != 0) {
      out.put((byte) 0);
    }
    out.putInt(poolStart + 4, out.position() - poolStart);
    out.putShort((short) 0x180).putShort((short) 8).putInt(8 + 4 * mapped);
    for (int i = 0; i < mapped; i++) {
      out.putInt((int) pool.strings.get(i).resourceId);
    }
    for (BufferConsumer chunk : chunks) {
      chunk.consume(out);
    }
    int size = out.position();
    out.putShort(0, (short) 3).putShort(2, (short) 8).putInt(4, size);
    return java.util.Arrays.copyOf(out.array(), size);
  }

  /** A binary XML document as text. */
  public static String toXml(byte[] bytes) {
    net.dongliu.apk.parser.parser.BinaryXmlParser parser = new net.dongliu.apk.parser.parser.BinaryXmlParser(
        java.nio.ByteBuffer.wrap(bytes), new net.dongliu.apk.parser.struct.resource.ResourceTable());
    net.dongliu.apk.parser.parser.XmlTranslator translator = new net.dongliu.apk.parser.parser.XmlTranslator();
    parser.setXmlStreamer(translator);
    parser.parse();
    return translator.getXml();
  }

  /** "a.b.C" gives "a/b/C.class". */
  public static String toResourceName(String className) {
    return className.replace('.', '/') + ".class";
  }

  /** A jar holding one entry. */
  public static byte[] toJar(String entryName, byte[] bytes) throws IOException {
    java.io.ByteArrayOutputStream jar = new java.io.ByteArrayOutputStream();
    try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(jar)) {
      out.putNextEntry(new java.util.zip.ZipEntry(entryName));
      out.write(bytes);
    }
    return jar.toByteArray();
  }

  /** The message of a failure whose class was dumped for a report. */
  public static String dumpMessage(Throwable failure, String details, String step, String className, Path dump) {
    return "Failed to " + step + " " + className + ": " + failure.getMessage() + (details != null ? " (" + details + ")" : "")
        + ". The class was saved to " + dump + ", please send it to support.";
  }

  public static boolean is64BitJvm() {
    return System.getProperty("os.arch").contains("64");
  }

  public static ReloadArchive openArchive(Path path) throws IOException {
    return new ReloadArchive(path);
  }

  /** The app's class folders (or source folders) as one class path. */
  public static ResourceContainer toClassPath(java.util.List<Path> dirs) {
    return new CompositeClassPath(dirs.stream().map(DirectoryResources::new).toArray(ResourceContainer[]::new));
  }

  public static ResourceContainer sourceDirs(java.util.List<Path> dirs) {
    return toClassPath(dirs);
  }

  /** The app's jars (and the platform's) as one class path; a jar found rewritten is opened again. */
  public static ResourceContainer toJarClassPath(java.util.List<java.util.zip.ZipFile> jars) throws IOException {
    ResourceContainer[] classPaths = new ResourceContainer[jars.size()];
    for (int i = 0; i < classPaths.length; i++) {
      String jarPath = jars.get(i).getName();
      classPaths[i] = new JarClassPath(new com.zt.jrebel.android.service.transform.app.input.ZipClassPath(jars.get(i), lastModifiedTime(jarPath)), jarPath);
    }
    return new CompositeClassPath(classPaths);
  }

  /** The time the jar was written, which its entries carry. */
  public static java.nio.file.attribute.FileTime lastModifiedTime(String jarPath) throws IOException {
    return Files.getLastModifiedTime(Paths.get(jarPath));
  }

  public static ResourceContainer applyFilter(ResourceContainer classPath, ClassNameFilter filter) {
    return new FilteredClassPath(classPath, filter);
  }

  public static ClassNameFilter suffixFilter(String suffix) {
    return path -> path.endsWith(suffix);
  }

  /** The resource package (.ap_) of the variant's build: the split of the locale when there is one, else the one for all. */
  public static Path pickResourcePackage(java.util.List<? extends ApkEntry> packages, String variant, String locale) {
    ApkEntry all = null;
    for (ApkEntry entry : packages) {
      if (entry.getFilters() == null || entry.getFilters().isEmpty()) {
        all = entry;
      } else if (entry.getFilters().stream().anyMatch(filter -> filter.getValue().equals(locale))) {
        return entry.getPath();
      }
    }
    if (all == null) {
      throw new IllegalStateException("No resource package of variant " + variant + " in the project layout.");
    }
    return all.getPath();
  }

  /** Passes the entries of the app's resource packages (.ap_) to the visitor. */
  public static void visitAndroidResources(ResourceSet resources, ZipSource source, EntryVisitor visitor) throws IOException {
    resources.resourceDir.forEachResource(new ApPackageVisitor(source, visitor));
  }

  /** Hands each setting of the layout to the listener, by name (the build artifacts as "Build artifact"). */
  public static void visitLayout(com.talnolio.jrebel.android.util.layout.ProjectLayout layout, LayoutEventListener listener) {
    listener.accept("Type", layout.getType());
    listener.accept("Project root", layout.getProjectRoot());
    listener.accept("SDK", layout.getSdkDir());
    listener.accept("Build tools", layout.getBuildToolsDir());
    listener.accept("Compile SDK", layout.getCompileSdkVersion());
    listener.accept("Application ID", layout.getApplicationId());
    listener.accept("Variant", layout.getApplicationVariant());
    if (layout.getApks() != null) {
      for (ApkEntry apk : layout.getApks()) {
        listener.accept("Build artifact", apk.getPath());
      }
    }
    listener.accept("Source path", layout.getSourcePath());
    listener.accept("Class path", layout.getClassPath());
    listener.accept("Boot class path", layout.getBootClassPath());
    listener.accept("Android manifest", layout.getAndroidManifest());
    listener.accept("Multi-dex", layout.isMultiDexEnabled());
  }

  /** The reload metadata of a reload bundle: the shared class tables of the reload state. */
  public static com.talnolio.jrebel.android.runtime.json.ReloadMetadata createMetadata(RuntimeOptions options, MetadataFactory factory) {
    return factory.createMetadata(options);
  }

  /** Writes the reload metadata into the work directory, as the bundle's "metadata" entry. */
  public static org.zeroturnaround.zip.ZipEntrySource toEntrySource(com.talnolio.jrebel.android.runtime.json.ReloadMetadata metadata, ClassesDirectory dir) throws java.io.IOException {
    return toZipEntry(metadata, new TempDirectory(dir.directory));
  }

  /** The reload metadata of a bundle of the given version. */
  public static com.talnolio.jrebel.android.runtime.json.ReloadMetadata buildMetadata(RuntimeOptions options, String versionId) {
    options.registry.sharedClassInfoHandler.name = versionId;
    return com.talnolio.jrebel.android.runtime.json.ReloadMetadata.from(options.registry.sharedClassInfoHandler);
  }

  public static org.zeroturnaround.zip.ZipEntrySource toZipEntry(com.talnolio.jrebel.android.runtime.json.ReloadMetadata metadata, TempDirectory dir) throws java.io.IOException {
    java.nio.file.Files.createDirectories(dir.getPath());
    java.nio.file.Path file = dir.getPath().resolve("metadata");
    try (java.io.OutputStream out = java.nio.file.Files.newOutputStream(file)) {
      metadata.write(out);
    }
    return new org.zeroturnaround.zip.FileSource("metadata", file.toFile());
  }

  /** Dexes the classes jar of a reload and adds the dex to the bundle's entries. */
  public static void addDexEntries(Dexer dexer, ArchivePaths classes, java.util.List<org.zeroturnaround.zip.ZipEntrySource> entries, CancellationToken token)
      throws java.io.IOException, com.zt.jrebel.android.service.dex.DexClassException {
    java.nio.file.Path dex = java.nio.file.Files.createDirectories(classes.getDexesPath()).resolve("classes.dex");
    dexer.dex(token, dex, classes.getJarPath());
    entries.add(new org.zeroturnaround.zip.FileSource("classes.dex", dex.toFile()));
  }

  public static long orZero(Long millis) {
    return millis == null ? 0 : millis;
  }

  public static String format(Long millis) {
    return millis == null ? "-" : millis + " ms";
  }
}
