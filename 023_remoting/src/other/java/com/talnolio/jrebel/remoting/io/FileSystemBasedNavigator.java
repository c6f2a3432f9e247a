package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.log.Logger;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class FileSystemBasedNavigator implements FileNavigator {

	private final File projectRoot;
	private final URI rootURI;

	private final Logger log;
	private URI parentFolderURI;

	private boolean parentDirIsRelative;

	public FileSystemBasedNavigator(File projectRoot, Logger log) {
		this.projectRoot = projectRoot;
		this.rootURI = projectRoot.toURI();
		this.log = log;
		log.debug("Created FileSytemProvider for " + projectRoot.getAbsolutePath());
	}

	public List<Source> getFiles(String parentDir) {
		log.debug("Getting files for " + parentDir);
		List<Source> files = new ArrayList<Source>();
		parentDirIsRelative = new File(projectRoot, parentDir).exists();
		if (parentDirIsRelative) {
			// if parentDir is relative to the project root, then use it
			parentFolderURI = new File(projectRoot, parentDir).toURI();
			visitFolder(files, new File(projectRoot, parentDir));
		}
		else {
			// otherwise treat it as an absolute path
			parentFolderURI = new File(parentDir).toURI();
			visitFolder(files, new File(parentDir));
		}
		log.debug("Folder contains " + files.size() + " files");

		for (Source source : files) {
			log.debug("\t" + source.toString());
		}
		return files;
	}

	private void visitFolder(List<Source> files, File folder) {
		File[] l = folder.listFiles();
		if (l == null) {
			return;
		}
		for (File f : l) {

			if (f.isDirectory()) {
				visitFolder(files, f);
			}
			else {
				String path = null;
				if (!parentDirIsRelative) {
					// absolute path: the file URI without its "file:/" prefix, e.g. c:/dir/file.xml
					path = f.toURI().toString();
					if (path.startsWith("file:/")) {
						path = path.substring("file:/".length());
					}
				}
				else {
					// path is relative to project root
					path = rootURI.relativize(f.toURI()).toString();
				}
				if (parentDirIsRelative && !path.startsWith("/")) {
					// path should start from slash
					path = "/" + path;
				}
				files.add(new FileSource(path, f));
			}
		}
	}

}
