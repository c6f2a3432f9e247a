/*
 * Two static factories build a Project for the application folder wsDir/appname. Each factory
 * first requires rebel.xml and rebel-remote.xml to be regular files there, or it throws
 * RemotingException. Each then wraps both files as FileSources with paths relative to wsDir,
 * builds the Configuration with wsDir as the project folder and its parent as the workspace, and
 * passes a navigator rooted at wsDir with that configuration to the project object. One factory
 * takes a single URL string for ProjectImpl, and the other takes a URL array for MultiProjectImpl.
 */
package com.talnolio.jrebel.remoting.configuration.builders;

import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.configuration.MultiProjectImpl;
import com.talnolio.jrebel.remoting.configuration.ProjectImpl;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.log.Logger;

import java.io.File;
import java.net.URL;

public class SimpleFsProjectBuilder {

    public static Project build(File wsDir, String appname, String appurl, Logger log) throws Exception {
        File appDir = new File(wsDir, appname);
        File rebelXml = new File(appDir, "rebel.xml");
        File rebelRemoteXml = new File(appDir, "rebel-remote.xml");
        if (rebelXml.isFile() && rebelRemoteXml.isFile()) {
            FileSource rebelXmlSrc = new FileSource(wsDir, rebelXml);
            FileSource rebelRemoteXmlSrc = new FileSource(wsDir, rebelRemoteXml);
            // Because the workspace is wsDir's parent, the project counts as inside the workspace.
            // Example: wsDir /home/u/ws and app "app" give source path "app/rebel.xml" and
            // workspace /home/u. A wsDir with no parent, such as a bare relative name, yields null
            // and the builder constructor rejects it.
            ConfigurationBuilder cb = new ConfigurationBuilder(rebelXmlSrc, rebelRemoteXmlSrc, wsDir, wsDir.getParentFile());
            cb.setLogger(log);
            // The URL string is parsed only after the configuration is built, so a malformed URL
            // fails after both XML files were read.
            return new ProjectImpl(new FileSystemBasedNavigator(wsDir, log),
                                   cb.build(),
                                   new URL(appurl),
                                   log);
        } else {
            throw new RemotingException("rebel.xml or rebel-remote.xml does not exist");
        }
    }

    /**
     * Same steps as the single-URL factory, but all URLs go to MultiProjectImpl.
     */
    public static Project build(File wsDir, String appname, URL[] urls, Logger log) throws Exception {
        File appDir = new File(wsDir, appname);
        File rebelXml = new File(appDir, "rebel.xml");
        File rebelRemoteXml = new File(appDir, "rebel-remote.xml");
        if (rebelXml.isFile() && rebelRemoteXml.isFile()) {
            FileSource rebelXmlSrc = new FileSource(wsDir, rebelXml);
            FileSource rebelRemoteXmlSrc = new FileSource(wsDir, rebelRemoteXml);
            ConfigurationBuilder cb = new ConfigurationBuilder(rebelXmlSrc, rebelRemoteXmlSrc, wsDir, wsDir.getParentFile());
            cb.setLogger(log);
            return new MultiProjectImpl(new FileSystemBasedNavigator(wsDir, log),
                                        cb.build(),
                                        urls,
                                        log);
        } else {
            throw new RemotingException("rebel.xml or rebel-remote.xml does not exist");
        }
    }

}
