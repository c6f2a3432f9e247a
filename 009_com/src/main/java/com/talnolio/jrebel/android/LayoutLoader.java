/*
 * Reads a project layout JSON file with Gson and upgrades older layout versions in place by
 * filling in fields they lacked. A missing version or one below 2 is rejected. Every later step
 * tests "less than", so an old layout runs each newer step in order; for example, version 3 runs
 * the steps for 4, 5, 6, 9 and 10. The result carries a refresher that rereads and upgrades the
 * same file.
 */
package com.talnolio.jrebel.android;

import com.google.gson.Gson;
import com.talnolio.jrebel.android.util.json.JsonLayout;
import com.talnolio.jrebel.android.util.json.JsonSplitArtifact;
import com.talnolio.jrebel.android.util.layout.InvalidLayoutException;
import com.talnolio.jrebel.android.util.layout.LayoutSupplier;
import com.talnolio.jrebel.android.util.layout.ProjectLayout;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

public final class LayoutLoader {

	private static final Gson GSON = new Gson();

	@SneakyThrows
	public static JsonLayout readLayout(final Path root, final Path layoutPath) {
		// SneakyThrows lets I/O errors escape unchecked.
		try (Reader reader = Files.newBufferedReader(layoutPath, StandardCharsets.UTF_8)) {
			final JsonLayout layout = GSON.fromJson(reader, JsonLayout.class);

			Integer layoutVersion = layout.getLayoutVersion();
			if (layoutVersion == null) {
				throw new InvalidLayoutException("Layout does not have a version. Please upgrade JRebel for Android Gradle plugin"
						+ " and rebuild the project. You can upgrade the Gradle plugin by running './gradlew --refresh-dependencies'");
			}
			if (layoutVersion < 2) {
				throw new InvalidLayoutException("Layout version is too old (" + layoutVersion + " < " + 2 + ") Please upgrade JRebel for Android Gradle plugin"
						+ " and rebuild the project. You can upgrade the Gradle plugin by running './gradlew --refresh-dependencies'");
			}
			if (layoutVersion < 3) {
				Path rebelDataDir = layout.getRebelDataDir();
				if (rebelDataDir == null) {
					throw new InvalidLayoutException("Layout is missing JRebel data directory.");
				}
				// Version 2 layouts take the variant name from the last element of the data
				// directory, so .../freeDebug gives freeDebug. Later steps split this name, so it
				// must be set first.
				layout.applicationVariant = rebelDataDir.getFileName().toString();
			}
			if (layoutVersion < 4) {
				// in version 3 generated java source path was not collected
				// derive it from output path
				layout.generatedJavaSourcePath = new ArrayList<>();
				// Example: variant freeDebug splits to free and debug, giving
				// build/generated/source/aidl/free/debug and the same under buildconfig, r and rs.
				Path build = layout.getModuleRoot().resolve("build");
				List<String> parts = splitCamelCase(layout.getApplicationVariant());
				
				Path generatedSource = build.resolve("generated").resolve("source");
				
				for (Path dir : new Path[] {
						generatedSource.resolve("aidl"), 
						generatedSource.resolve("buildconfig"), 
						generatedSource.resolve("r"), 
						generatedSource.resolve("rs")}) {
					Path sourcePath = dir;
					for (String part : parts) {
						sourcePath = sourcePath.resolve(part);
					}
					layout.generatedJavaSourcePath.add(sourcePath.toString());
				}
			}
			if (layoutVersion < 5) {
				// in version 4 resource package path was not collected
				List<String> parts = splitCamelCase(layout.getApplicationVariant());
				// Example: free and debug join to resources-free-debug.ap_. The res directory is
				// used when the resources one does not exist, without checking the res path in
				// turn.
				String dirPart = StringUtils.join(parts.toArray(new String[parts.size()]), '-');

				Path resourcePackagePath = layout.getModuleRoot().resolve("build").resolve("intermediates").resolve("resources")
						.resolve("resources-" + dirPart + ".ap_");
				if (!Files.exists(resourcePackagePath)) {
					resourcePackagePath = layout.getModuleRoot().resolve("build").resolve("intermediates").resolve("res").resolve(
							"resources-" + dirPart + ".ap_");
				}
				layout.resourcePackagePath = resourcePackagePath.toString();
			}
			if (layoutVersion < 6) {
				// in version5 storeType was not present
				layout.storeType = findKeyStoreType(layout.getStoreFile(), layout.getStorePassword(), layout.getKeyAlias());
			}

			if (layoutVersion < 9) {
				// before version 9 timings file was not present
				layout.timingsFile = layout.getProjectRoot().resolve("build").resolve("jrebel").resolve("timings.json").toString();
			}

			if (layoutVersion < 10) {
				// Wraps the single apk and resource package as one-element lists without filters.
				JsonSplitArtifact jsonSplitArtifact = new JsonSplitArtifact();
				jsonSplitArtifact.filters = Collections.emptyList();
				jsonSplitArtifact.path = layout.apk;
				layout.apks = Collections.singletonList(jsonSplitArtifact);

				JsonSplitArtifact jsonSplitArtifact2 = new JsonSplitArtifact();
				jsonSplitArtifact2.filters = Collections.emptyList();
				jsonSplitArtifact2.path = layout.resourcePackagePath;
				layout.resourcePackages = Collections.singletonList(jsonSplitArtifact2);
			}

			if (root != null) {
				layout.setRoot(root.toAbsolutePath().normalize());
			}
			layout.setRefresher(new LayoutSupplier() {
				@Override
				public ProjectLayout getProjectLayout() {
					return readLayout(root, layoutPath);
				}
			});

			return layout;
		}
	}

	/**
	 * Returns null when the store file or alias is missing. Returns pkcs12 only when the file
	 * opens as PKCS12 with the given password and lists the alias.
	 */
	private static String findKeyStoreType(Path storeFile, String storePassword, String keyAlias) {
		// we used to not have storeType field so we guess the type by loading keystore and looking for keyAlias among its aliases
		// if the alias is found we guess that type must have been PKCS12 and return it
		if (storeFile == null || !Files.exists(storeFile)) {
			return null;
		}
		if (keyAlias == null || keyAlias.length() == 0) {
			return null;
		}
		try {
			KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS12", null, storeFile.toFile(), new KeyStore.PasswordProtection(
					storePassword == null ? null : storePassword.toCharArray()));
			KeyStore keyStore = builder.getKeyStore();

			for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
				if (keyAlias.equals(e.nextElement())) {
					return "pkcs12";
				}
			}

			return null;
		} catch (KeyStoreException e) {
			return null;
		}
	}

	/**
	 * Lower-cases a camel-case name and starts a new word at each capital, so freeDebug gives
	 * [free, debug]. A leading capital adds an empty first word, and an empty name gives an empty
	 * list.
	 */
	private static List<String> splitCamelCase(String name) {
		List<String> words = new ArrayList<>();
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isUpperCase(c)) {
				words.add(buf.toString());
				buf.setLength(0);
			}
			buf.append(Character.toLowerCase(c));
		}
		if (buf.length() > 0) {
			words.add(buf.toString());
		}
		return words;
	}

}
