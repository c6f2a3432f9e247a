package com.talnolio.jrebel.android;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/** The classes that changed between two builds of an app, and its anonymous classes matched across them. */
class ChangeDetectionTest {
  @TempDir
  Path dir;

  static final String RUNNABLE = "Runnable r = new Runnable() { public void run() { } };";
  static final String COMPARATOR = "java.util.Comparator<String> c = new java.util.Comparator<String>() { public int compare(String a, String b) { return 0; } };";

  /** Compiles the sources into the app's classes directory, as a build newer than the last one. */
  void build(Path classes, long time, String... sources) throws Exception {
    Path src = Files.createDirectories(dir.resolve("src" + time));
    List<String> args = new ArrayList<>(List.of("--release", "8", "-d", classes.toString()));
    for (int i = 0; i < sources.length; i += 2) {
      Path file = src.resolve(sources[i] + ".java");
      Files.writeString(file, "package app; public class " + sources[i] + " { " + sources[i + 1] + " }");
      args.add(file.toString());
    }
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    try (Stream<Path> files = Files.walk(classes)) {
      files.forEach(f -> f.toFile().setLastModified(time));
    }
  }

  ChangeTracker detect(ReloadContext3 ctx, AdlerChecksumTracker checksums) throws Exception {
    ChangeTracker changes = new ChangeTracker();
    ctx.resources.forEachResource(new ClassChangeRecorder(ctx, checksums, changes));
    ChangeDetector detector = new ChangeDetector(ctx, changes, changes.valuesOf(ChangeStatus.UNCHANGED));
    ctx.resources.forEachResource(detector);
    detector.processPending();
    return changes;
  }

  static List<String> names(ChangeTracker changes, ChangeStatus kind) {
    return changes.valuesOf(kind).stream().map(Resource::getName).sorted().toList();
  }

  @Test
  void changedAndAddedClassesAndRenumberedAnonymousClasses() throws Exception {
    Path classes = Files.createDirectories(dir.resolve("classes"));
    RuntimeOptions options = new RuntimeOptions(new ConstructorCache());
    ReloadContext3 ctx = new ReloadContext3(options, new DirectoryResources(classes), null, null);
    AdlerChecksumTracker checksums = new AdlerChecksumTracker(new HashMap<>(), new HashMap<>());
    RenameRegistry renames = options.getRenameRegistry();

    build(classes, 1_000_000L, "Outer", RUNNABLE + COMPARATOR, "Price", "int get() { return 1; }", "Same", "");
    assertEquals(5, names(detect(ctx, checksums), ChangeStatus.ADDED).size());
    List<ClassInfo> before = new ArrayList<>(renames.classesByRuntimeName.get("app/Outer"));
    renames.clearRenameRules();

    build(classes, 2_000_000L, "Outer", COMPARATOR + RUNNABLE, "Price", "int get() { return 2; }", "Tax", "");
    // Same.class is untouched; Same.java was not compiled again
    ChangeTracker changes = detect(ctx, checksums);
    assertEquals(List.of("app/Tax.class"), names(changes, ChangeStatus.ADDED));
    assertEquals(List.of("app/Outer$1.class", "app/Outer$2.class", "app/Outer.class", "app/Price.class"), names(changes, ChangeStatus.CHANGED));
    assertEquals(List.of("app/Same.class"), names(changes, ChangeStatus.UNCHANGED));

    InnerClassMatcher.matchInnerClasses(before, renames.classesByRuntimeName.get("app/Outer"), options, "app/Outer");
    assertEquals("app/Outer$1", renames.mapClassName("app/Outer$2"));
    assertEquals("app/Outer$2", renames.mapClassName("app/Outer$1"));
  }

  /** A library jar's classes, one build after another. */
  ChangeStatus[] jarChanges(ResourceChecksums checksums, String... entries) throws Exception {
    Path jar = dir.resolve("lib" + System.nanoTime() + ".jar");
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
      for (int i = 0; i < entries.length; i += 2) {
        out.putNextEntry(new ZipEntry(entries[i]));
        out.write(entries[i + 1].getBytes());
      }
    }
    try (ZipFile zip = new ZipFile(jar.toFile())) {
      return zip.stream().map(e -> checksums.update2(new ZipClassFile(zip, null, e))).toArray(ChangeStatus[]::new);
    }
  }

  @Test
  void libraryClassesComparedByTheirZipEntries() throws Exception {
    ResourceChecksums checksums = new ResourceChecksumState().createChecker();
    jarChanges(checksums, "a/A.class", "1", "a/B.class", "1");
    assertArrayEquals(new ChangeStatus[] {ChangeStatus.UNCHANGED, ChangeStatus.CHANGED, ChangeStatus.ADDED},
        jarChanges(checksums, "a/A.class", "1", "a/B.class", "2", "a/C.class", "1"));
  }

  @Test
  void aReloadWritesVersionsOfTheChangedClassesAndProxiesOfTheAddedOnes() throws Exception {
    Path classes = Files.createDirectories(dir.resolve("classes"));
    Path boot = Files.createDirectories(dir.resolve("boot/java/lang"));
    Path out = dir.resolve("out");
    // the platform as the boot class path gives it (android.jar); here its Object
    ClassWriter object = new ClassWriter(0);
    object.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC, "java/lang/Object", null, null, null);
    Files.write(boot.resolve("Object.class"), object.toByteArray());
    RuntimeOptions options = new LockedState();
    options.setClassSource(new ClassTransformerTest.PlatformClassSource(options));
    OutputSet output = new SingleOutput(new OutputPair(new DirectoryOutput(out), new DiscardingOutput()));
    ReloadContext3 ctx = new ReloadContext3(options, new DirectoryResources(classes), output, null);
    AdlerChecksumTracker checksums = new AdlerChecksumTracker(new HashMap<>(), new HashMap<>());
    build(classes, 1_000_000L, "Price", "int get() { return 1; }", "Same", "");
    ctx.resources.forEachResource(new UniqueClassFilter(new ProjectClassTransformer(ctx, checksums, false)));
    options.saveMetadata();

    build(classes, 2_000_000L, "Price", "int get() { return 2; }", "Tax", "");
    ReloadReport report = new ReloadReport();
    ResourceSet resources = new ResourceSet(new DirectoryResources(classes), new DirectoryResources(dir.resolve("boot")),
        new DirectoryResources(dir.resolve("boot")), null, null, null);
    ReloadProcessor.processForReload(options, resources, output, checksums, report, null);

    for (String written : new String[] {"Price$$M$1", "Price$$A$1", "Tax", "Tax$$I"}) {
      assertTrue(Files.exists(out.resolve("app/" + written + ".class")), written);
    }
    assertFalse(Files.exists(out.resolve("app/Same$$M$1.class")));
    assertEquals(1, report.changedClasses);
    assertEquals(1, report.dexChanges);
  }
}
