package com.talnolio.jrebel.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zt.jrebel.android.service.boot.ServiceBoot;

/** The service as it is started: java -D... ServiceBoot, from a jar whose manifest holds the build date. */
class ServiceBootTest {
  @TempDir
  static Path dir;

  static String layout(Path root) throws Exception {
    Path file = root.resolve("layout.json");
    Files.write(file, ("{\"layoutVersion\": 10, \"type\": \"gradle\", \"projectRoot\": \"" + root + "\", \"moduleRoot\": \"" + root
        + "/app\", \"rebelDataDir\": \"" + root + "/data\", \"sdkDir\": \"" + root + "/sdk\", \"applicationId\": \"com.example\","
        + " \"applicationVariant\": \"debug\", \"apks\": [], \"resourcePackages\": []}").getBytes(StandardCharsets.UTF_8));
    return file.toString();
  }

  /** The product's classes in a jar built on the given day, as jr-android.jar is (less the IDE client's logback set-up). */
  static Path serviceJar(LocalDate buildDate) throws Exception {
    Path classes = Path.of(ServiceBoot.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    Path jar = dir.resolve("jr-android-" + buildDate + ".jar");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.SPECIFICATION_VERSION, "2.5.0");
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, buildDate + "T12:00:00Z");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest); Stream<Path> files = Files.walk(classes)) {
      for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        String name = classes.relativize(file).toString().replace(File.separatorChar, '/');
        if (!name.equals("META-INF/MANIFEST.MF") && !name.endsWith("ch.qos.logback.classic.spi.Configurator")) {
          out.putNextEntry(new JarEntry(name));
          Files.copy(file, out);
        }
      }
    }
    return jar;
  }

  static String run(Path jar, int expectedExit, String... properties) throws Exception {
    List<String> classPath = new ArrayList<>();
    classPath.add(jar.toString());
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      if (entry.contains("stubs-")) {
        classPath.add(Path.of(entry).getParent().resolve("classes").toString());
      } else if (!entry.endsWith("classes") || entry.contains("stubs")) {
        classPath.add(entry);
      }
    }
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", String.join(File.pathSeparator, classPath), "-Duser.home=" + dir, "-DlogsDir=" + dir.resolve("logs")));
    command.addAll(List.of(properties));
    command.add("com.zt.jrebel.android.service.boot.ServiceBoot");
    ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
    builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
    Process process = builder.start();
    process.getOutputStream().close();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(expectedExit, process.waitFor(), output);
    return output;
  }

  @Test
  void withoutLayoutOrProjectRootTheUsageIsShownWithExitCode1() throws Exception {
    String output = run(serviceJar(LocalDate.now()), 1);
    assertTrue(output.contains("Please set -DlayoutFile property"), output);
    assertTrue(output.contains("Usage java [<options>] -jar jr-android.jar"), output);
  }

  @Test
  void buildDateWindowAndLicenceAreCheckedBeforeTheServiceStarts() throws Exception {
    String layout = layout(dir);
    String future = run(serviceJar(LocalDate.now().plusDays(5)), 1, "-DlayoutFile=" + layout);
    assertTrue(future.contains("This is a version from future") && future.contains("terminated: License is not valid."), future);

    String old = run(serviceJar(LocalDate.now().minusDays(30)), 1, "-DlayoutFile=" + layout);
    assertTrue(old.contains("This is an old build"), old);
    assertTrue(old.contains("terminated: Missing license file " + dir.resolve(".jrebel-android/jrebel-android.lic")), old);

    Path licence = dir.resolve("jrebel-android.lic");
    Files.write(licence, new byte[] {1, 2, 3});
    String unreadable = run(serviceJar(LocalDate.now()), 1, "-DlayoutFile=" + layout, "-DlicenseFile=" + licence);
    assertTrue(unreadable.contains("terminated: License file error: java.io."), unreadable);
    assertTrue(Files.readString(dir.resolve("logs/jr-android-service.log")).contains("License file error"));
  }

  @Test
  void withEmbeddedGradleTheLayoutComesFromTheJrebelPrepareTask() throws Exception {
    Path project = Files.createDirectories(dir.resolve("project"));
    Path gradlew = project.resolve("gradlew");
    Files.writeString(gradlew, "#!/bin/sh\n[ \"$2\" = :app:jrebelPrepareDebug ] && cp layout.json build/jrebel/debug-layout.json\n");
    gradlew.toFile().setExecutable(true);
    Files.move(Path.of(layout(project)), project.resolve("layout.json"));
    Path appData = Files.createDirectories(project.resolve("build/jrebel/debug"));
    String output = run(serviceJar(LocalDate.now()), 1, "-DuseEmbeddedGradle=true", "-DprojectRoot=" + project,
        "-DappDataDir=" + appData, "-DapplicationBuildVariant=debug", "-DmoduleGradlePath=:app");
    assertTrue(output.contains("JRebel for Android 2.5.0") && output.contains("terminated: Missing license file"), output);
  }
}
