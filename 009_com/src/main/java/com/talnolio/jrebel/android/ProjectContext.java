/*
 * Where a project's root, per-app output directory, rebel data directory and layout are found.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.util.layout.ProjectArtifactMissingException;
import com.talnolio.jrebel.android.util.layout.ProjectLayout;

import java.nio.file.Path;

public interface ProjectContext {
	
	Path getProjectRoot();
	
	Path getOutputDir(ProjectPathSource pathSource);
	
	Path getRebelDataDir();
	
	ProjectLayout getLayout() throws ProjectArtifactMissingException;
	
}
