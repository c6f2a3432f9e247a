package com.talnolio.jrebel.android;

import java.io.FileNotFoundException;
import java.nio.file.Path;

public interface ProjectPathSource {

	Path getProjectRoot();

	Path getSdkDir();
	
	Path getAgentArchive() throws FileNotFoundException;

	Path getPlatformToolsDir();

	Path getBuildToolsDir();

}
