/*
 * Gives the rest of the service a project's root, output directory, rebel data directory and
 * layout. create picks the source: a layout file read by LayoutLoader, or an anonymous context
 * that inspects the project root on each call and accepts only Ant and Eclipse ADT projects.
 * Failures while creating the context are turned into Exit errors carrying user-facing messages,
 * except Exit and InvalidLayoutException, which pass through unchanged.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.util.layout.InvalidLayoutException;
import com.talnolio.jrebel.android.util.layout.LayoutFactory.GradleUnsupportedException;
import com.talnolio.jrebel.android.util.layout.ProjectLayout;
import com.zt.jrebel.android.service.Exit;
import com.zt.jrebel.android.service.ShowUsage;

import java.nio.file.Path;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class LayoutProjectContext implements ProjectContext {

	private final ProjectLayout layout;
	
	private LayoutProjectContext(ProjectLayout layout) {
		this.layout = layout;
	}
	
	@Override
	public final Path getProjectRoot() {
		return layout.getProjectRoot();
	}
	
	@Override
	public final Path getOutputDir(ProjectPathSource pathSource) {
		// Output lives under the platform tools directory, one level for the application id and
		// one for the variant.
		return pathSource.getPlatformToolsDir()
				.resolve(layout.getApplicationId())
				.resolve(layout.getApplicationVariant());
	}
	
	@Override
	public final Path getRebelDataDir() {
		return layout.getRebelDataDir();
	}
	
	@Override
	public final ProjectLayout getLayout() {
		return layout;
	}
	
	/**
	 * Creates a context from the json layout file if one is given,
	 * otherwise one that scans the project root.
	 */
	public static ProjectContext create(/* @Nullable */ final Path projectRoot, /* @Nullable */ Path layoutFile) {
		try {
			if (layoutFile != null) {
				// projectRoot may be null here; it is passed through to the loader as is.
				return new LayoutProjectContext(LayoutLoader.readLayout(projectRoot, layoutFile));
				
			} else if (projectRoot != null) {
				// Each method of this context resolves the real path and detects the build tool
				// again on every call. They run after create has returned, so their exceptions
				// reach the caller directly and never pass through create's catch blocks.
				return new ProjectContext() {
					
					@Override
					public Path getProjectRoot() {
						return projectRoot;
					}
					
					@Override
					@SneakyThrows
					public ProjectLayout getLayout() {
						Path realRoot = projectRoot.toRealPath();
						BuildToolType buildTool = ClassNameMapper.detectBuildTool(realRoot);
						switch (buildTool) {
						case GRADLE:
							throw new GradleUnsupportedException("Scanning the layout of gradle projects is not supported");
						case ANT:
						case ECLIPSE_ADT:
							return ClassNameMapper.scanLayout(realRoot);
						default:
							throw new IllegalStateException("Unsupported build tool " + buildTool + " in " + realRoot);
						}
					}
					
					@Override
					@SneakyThrows
					public Path getRebelDataDir() {
						Path realRoot = projectRoot.toRealPath();
						BuildToolType buildTool = ClassNameMapper.detectBuildTool(realRoot);
						switch (buildTool) {
						case ANT:
						case ECLIPSE_ADT:
							return ClassNameMapper.findRebelDataDir(realRoot);
						case GRADLE:
							throw new GradleUnsupportedException("Scanning the layout of gradle projects is not supported");
						default:
							throw new IllegalStateException("Unsupported build tool " + buildTool + " in " + realRoot);
						}
					}
					
					@Override
					@SneakyThrows
					public Path getOutputDir(ProjectPathSource pathSource) {
						// Read before the build tool is checked, so pathSource is consulted even
						// when the call then fails for Gradle.
						Path platformToolsDir = pathSource.getPlatformToolsDir();
						
						Path realRoot = projectRoot.toRealPath();
						BuildToolType buildTool = ClassNameMapper.detectBuildTool(realRoot);
						switch (buildTool) {
						case GRADLE:
							throw new GradleUnsupportedException("Scanning the layout of gradle projects is not supported");
						case ANT:
						case ECLIPSE_ADT:
							Path manifestFile = realRoot.resolve("AndroidManifest.xml");
							Document doc = ClassNameMapper.parseManifest(manifestFile);
							Element manifest = doc.getDocumentElement();
							
							// Unlike the layout-based context, this path has no variant level: it
							// is platform tools directory plus the id read from
							// AndroidManifest.xml.
							return platformToolsDir.resolve(ClassNameMapper.readApplicationId(manifest));
						default:
							throw new IllegalStateException("Unsupported build tool " + buildTool + " in " + realRoot);
						}
					}
				};
				
			} else {
				throw new ShowUsage("Please set -DlayoutFile property for Gradle project or -DprojectRoot property for Ant project (experimental).");
			}
			
		} catch (Exit e) {
			throw e;
			
		} catch (InvalidLayoutException e) {
			throw e;
			
		} catch (GradleUnsupportedException e) {
			// Reached when reading the layout file fails with GradleUnsupportedException; the
			// message tells the user what to pass instead.
			throw new Exit("Layout scanning for gradle projects is disabled.\n" + 
          "Please use the jrebel-android gradle plugin or pass a valid\n" + 
					"json layout to the service with the '--layout' option.");
			
		} catch (Exception e) {
			// Any other failure is reported against projectRoot, which is null when a layout file
			// was given.
			throw new Exit("Could not detect Android project at " + projectRoot, e);
			
		}
	}
	
}
