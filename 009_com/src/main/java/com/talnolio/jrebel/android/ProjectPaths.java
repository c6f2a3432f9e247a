/*
 * Implements ProjectPathSource by taking the root from a ProjectDirectory and the SDK directories
 * from SdkPaths, converting each returned File to a Path.
 */
package com.talnolio.jrebel.android;

import java.io.FileNotFoundException;
import java.nio.file.Path;

public final class ProjectPaths implements ProjectPathSource {

	private final ProjectDirectory layout;
	private final SdkPaths sdk;

	public ProjectPaths(ProjectDirectory layout, SdkPaths sdk) {
		this.layout = layout;
		this.sdk = sdk;
	}

	@Override
	public Path getProjectRoot() {
		return layout.rootDir;
	}

	@Override
	public Path getSdkDir() {
		return sdk.sdkDir().toPath();
	}

	@Override
	public Path getAgentArchive() throws FileNotFoundException {
		// Resolved against the project root and checked for existence, so a missing archive throws
		// FileNotFoundException instead of returning a path.
		Path agentArchive = layout.rootDir.resolve("jr-android-agent/target/jr-android-agent.zip");
		ProjectDirectory.requireExists(agentArchive);
		return agentArchive;
	}

	@Override
	public Path getPlatformToolsDir() {
		return sdk.platformToolsDir().toPath();
	}

	@Override
	public Path getBuildToolsDir() {
		return sdk.buildToolsDir().toPath();
	}

}
