/*
 * Resolves this project's JRebel file layout when the component is initialized, then reads the
 * installed version from it and builds a trial-info storage. That storage keeps a
 * license-directory store and a shared store in sync. The getters return null before initComponent
 * has run, and files and version return null again after disposeComponent. The fields are
 * volatile, so other threads see the values assigned during initialization.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.ProjectComponentBase;
import com.talnolio.jrebel.android.FilesLocator;
import com.talnolio.jrebel.android.FileTrialInfoStore;
import com.talnolio.jrebel.android.SharedTrialInfoStore;
import com.talnolio.jrebel.android.VersionReader;
import com.zt.jrebel.android.files.JRebelFilesJava6;
import com.zt.jrebel.android.license.trial.MutatingTrialInfoStorage;
import com.zt.jrebel.android.version.JRebelVersion;

import java.io.IOException;

/**
 * Keeps track of the JRebel files component.
 */
public class FilesComponent extends ProjectComponentBase {
    private final Project project;
    /**
     * Assigned first in initComponent, because the version file and license directory are both
     * taken from it.
     */
    private volatile JRebelFilesJava6 files;
    private volatile JRebelVersion version;
    private volatile MutatingTrialInfoStorage trialStorage;

    public FilesComponent(Project project) {
        this.project = project;
    }

    public JRebelFilesJava6 getFiles() {
        return files;
    }

    public JRebelVersion getVersion() {
        return version;
    }

    public MutatingTrialInfoStorage getTrialStorage() {
        return trialStorage;
    }

    @Override public void initComponent() {
        try {
            files = FilesLocator.forProject(project);
            // Must follow the files lookup, since the version file location comes from it.
            version = VersionReader.read(files.getVersionFile());
            // The file-backed store comes first and the shared store second, so
            // MutatingTrialInfoStorage.reconcile visits them in that order.
            trialStorage = new MutatingTrialInfoStorage(
                new FileTrialInfoStore(files.getLicenseDir()),
                new SharedTrialInfoStore()
            );
        } catch (IOException e) {
            // The IOException is rethrown unchecked. Any field assigned before the failure keeps
            // its value, so files can be set while version stays null.
            throw new RuntimeException(e);
        }
    }

    @Override public void disposeComponent() {
        files = null;
        version = null;
    }

    public String getComponentName() {
        return "JRebelAndroidFiles";
    }
}
