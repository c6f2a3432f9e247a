/*
 * Builds a Project from rebel.xml and rebel-remote.xml found in a build directory under the
 * project root, and throws RemotingException unless both files exist. The project root, not the
 * build directory, is what ConfigurationBuilder resolves dir names against and what the navigator
 * is rooted at.
 */
package com.talnolio.jrebel.remoting.configuration.builders;

import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.configuration.ProjectImpl;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.log.Logger;

import java.io.File;
import java.net.URL;

public class SimpleFsProjectBuilder {

	public static Project build(File projectRoot, String buildDir, String url, Logger log) throws Exception {
		File buildFolder = new File(projectRoot, buildDir);
		File rebelXml = new File(buildFolder, "rebel.xml");
		File rebelRemoteXml = new File(buildFolder, "rebel-remote.xml");
		if (rebelXml.isFile() && rebelRemoteXml.isFile()) {
			Source rebelXmlSrc = new FileSource(projectRoot, rebelXml);
			Source rebelRemoteXmlSrc = new FileSource(projectRoot, rebelRemoteXml);
			
			ConfigurationBuilder confBuilder = new ConfigurationBuilder(rebelXmlSrc, rebelRemoteXmlSrc, projectRoot.getPath());
			confBuilder.setLogger(log);
			
			// Arguments are evaluated left to right, so a malformed url string throws only after
			// the configuration has already been parsed.
			ProjectImpl project = new ProjectImpl(new FileSystemBasedNavigator(projectRoot, log), confBuilder.build(), new URL(url), log);
			return project;
		} else {
			throw new RemotingException("rebel.xml or rebel-remote.xml does not exist");
		}
	}
	
}
