/*
 * Lists every regular file under a folder, recursively, as FileSources with an upload path.
 * getFiles decides whether subPath names a folder under the project root or a standalone path, and
 * stores that choice in instance fields that visitFolder reads during the walk. Files under the
 * root get a root-relative path with a leading slash; standalone files get their file URI minus
 * "file:/". Because that state is shared per instance, calls to getFiles on one navigator must not
 * overlap.
 */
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

    /**
     * Per-call state set by getFiles before the walk starts.
     */
    private URI parentFolderURI;
    private boolean parentDirIsRelative;

    public FileSystemBasedNavigator(File projectRoot, Logger logger) {
        this.projectRoot = projectRoot;
        this.rootURI = projectRoot.toURI();
        this.log = logger;
        log.debug("Created FileSytemProvider for " + projectRoot.getAbsolutePath());
    }

    public List<Source> getFiles(String subPath) {
        log.debug("Getting files for " + subPath);
        List<Source> sources = new ArrayList<Source>();
        // Example: subPath "/target/classes/" from a Dir entry joins the root as
        // root/target/classes, so an existing folder there selects root-relative mode.
        parentDirIsRelative = new File(projectRoot, subPath).exists();
        if (parentDirIsRelative) {
            parentFolderURI = new File(projectRoot, subPath).toURI();
            visitFolder(sources, new File(projectRoot, subPath));
        } else {
            parentFolderURI = new File(subPath).toURI();
            visitFolder(sources, new File(subPath));
        }
        log.debug("Folder contains " + sources.size() + " files");
        for (Source s : sources) {
            log.debug("\t" + s.toString());
        }
        return sources;
    }

    private void visitFolder(List<Source> sources, File f) {
        // listFiles returns null for a non-directory or an I/O error, so a missing folder adds
        // nothing and getFiles returns an empty list.
        File[] entries = f.listFiles();
        if (entries == null) {
            return;
        }
        for (final File fileEntry : entries) {
            if (fileEntry.isDirectory()) {
                visitFolder(sources, fileEntry);
            } else {
                String path;
                if (!parentDirIsRelative) {
                    // Example: file:/opt/x/A.class becomes "opt/x/A.class" with no leading slash,
                    // because the slash step below applies only in root-relative mode.
                    path = fileEntry.toURI().toString();
                    if (path.startsWith("file:/")) {
                        path = path.substring("file:/".length());
                    }
                } else {
                    URI fileURI = fileEntry.toURI();
                    // Relativized against the project root, not the visited folder, so the path
                    // keeps the subPath. Example: root /p and file /p/target/classes/A.class give
                    // "/target/classes/A.class".
                    path = rootURI.relativize(fileURI).toString();
                }
                if (parentDirIsRelative && !path.startsWith("/")) {
                    path = "/" + path;
                }
                sources.add(new FileSource(path, fileEntry));
            }
        }
    }

}
