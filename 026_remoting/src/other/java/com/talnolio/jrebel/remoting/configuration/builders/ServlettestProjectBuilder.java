/*
 * Builds a Project for a directory on disk from a fixed, in-memory rebel.xml plus a
 * rebel-remote.xml read from that directory. buildMain describes a web application layout and
 * buildLibrary a plain class directory. Both hand off to build, which parses the configuration and
 * wraps it with a file-system navigator rooted at location.
 */
package com.talnolio.jrebel.remoting.configuration.builders;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.configuration.ProjectImpl;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.io.StringSource;
import com.talnolio.jrebel.remoting.log.BaseLogger;
import com.talnolio.jrebel.remoting.log.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class ServlettestProjectBuilder {
	
	public static Logger logger = new BaseLogger();

	public static Project buildMain(File location, URL remoteUrl, boolean isEncrypted) throws IOException {
		// ConfigurationBuilder resolves ${projectLoc} as the project root, so classes are taken
		// from /WEB-INF/classes/. The web link maps the whole root to "/" but excludes the classes
		// and lib trees, so those files are not uploaded as web resources.
		String rebelXml = "" +
				"<application>" +
				"    <classpath>" +
				"        <dir name='${projectLoc}/WEB-INF/classes'>" +
				"            <exclude name='rebel.xml' />" +
				"            <exclude name='rebel-remote.xml' />" +
				"        </dir>" +
				"    </classpath>" +
				"    <web>" +
				"        <link target='/'>" +
				"            <dir name='${projectLoc}'>" +
				"                <exclude name='WEB-INF/classes/**' />" +
				"                <exclude name='WEB-INF/lib/**' />" +
				"            </dir>" +
				"        </link>" +
				"    </web>" +
				" </application>";
		
		// The remote file's path is converted to the platform separator because it is resolved
		// with new File against location.
		return build(rebelXml, "WEB-INF/classes/rebel-remote.xml".replace('/', File.separatorChar), location, remoteUrl, isEncrypted);
	}
	
	public static Project buildLibrary(File location, URL remoteUrl, boolean isEncrypted) throws IOException {
		String rebelXml = "" +
				"<application>" +
				"   <classpath>" +
				"       <dir name='${projectLoc}/' />" +
				"   </classpath>" +
				"</application>";
		
		return build(rebelXml, "rebel-remote.xml".replace('/', File.separatorChar), location, remoteUrl, isEncrypted);
	}

	private static Project build(String rebelXmlContent, String rebelRemotePath, File location, URL remoteUrl, boolean isEncrypted) throws IOException {
		Source rebelXml = new StringSource(rebelXmlContent);
		Source rebelRemoteXml = new FileSource(location,  new File(location, rebelRemotePath));
		ConfigurationBuilder builder = new ConfigurationBuilder(rebelXml, rebelRemoteXml, location.getPath());
		builder.setLogger(logger);
		// The shared static logger is set before build so parsing messages go to it; the same
		// logger is also given to the navigator and the project.
		Configuration conf = builder.build();
		FileSystemBasedNavigator nav = new FileSystemBasedNavigator(location, logger);
		Project project = new ProjectImpl(nav, conf, remoteUrl, logger);
		return project;
	}
}
