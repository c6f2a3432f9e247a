/*
 * Finds the built artifacts of the jr-android-util module under a root directory. locateModule
 * requires target/classes to exist and lists the JAR files directly inside target. It ignores
 * those named with original- or libs- prefixes and fails if more than one remains.
 */
package com.talnolio.jrebel.android;

import java.io.FileNotFoundException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

public class ProjectDirectory {

	public final Path rootDir;

	public ProjectDirectory(Path rootDir) {
		this.rootDir = rootDir;
	}

	public final ModuleArtifacts locateModule() throws FileNotFoundException {
		String moduleName = "jr-android-util";
		Path targetDir = rootDir.resolve(moduleName).resolve("target");
		Path classesDir = targetDir.resolve("classes");
		// Throws FileNotFoundException naming the path when the classes directory has not been
		// built.
		requireExists(classesDir);

		List<Path> jars = listJars(targetDir);
		if (jars.isEmpty()) {
			throw new IllegalStateException("Could not find any JARs from " + targetDir);
		}
		// ignore original- and libs- JARs
		for (Iterator<Path> it = jars.iterator(); it.hasNext();) {
			Path jar = it.next();
			String name = jar.getFileName().toString();
			if (name.startsWith("original-") || name.startsWith("libs-")) {
				it.remove();
			}
		}
		// Example: a target holding app.jar and original-app.jar keeps app.jar alone and passes,
		// while two unprefixed JARs fail here.
		if (jars.size() > 1) {
			throw new IllegalStateException("Multiple JARs found from " + targetDir);
		}

		return new ModuleArtifacts(classesDir, jars.get(0));
	}

	@SneakyThrows
	private static List<Path> listJars(Path dir) {
		List<Path> jars = new ArrayList<>();
		// The *.jar glob matches only direct children, not nested directories; SneakyThrows
		// rethrows I/O errors unchanged.
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.jar")) {
			for (Path jar : ds) {
				jars.add(jar);
			}
		}
		return jars;
	}

	public static void requireExists(Path p) throws FileNotFoundException {
		if (!Files.exists(p)) {
			throw new FileNotFoundException(p.toString());
		}
	}

	public final static class ModuleArtifacts {

		public final Path classesDir;

		private ModuleArtifacts(Path classesDir, Path jar) {
			this.classesDir = classesDir;
		}

	}

}
