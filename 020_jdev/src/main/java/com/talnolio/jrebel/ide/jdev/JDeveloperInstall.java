/*
 * Presents the running JDeveloper as an IdeInstance backed by the IDE-wide preferences store. Its
 * module list is rebuilt on every call from the currently open workspaces. Each project of each
 * workspace is wrapped in a new JDeveloperProject, so callers get fresh wrappers rather than
 * cached ones.
 */
package com.talnolio.jrebel.ide.jdev;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;
import com.talnolio.jrebel.ide.jdev.storage.JDeveloperStorageAdapter;

import java.util.ArrayList;
import java.util.List;

import oracle.ide.Ide;
import oracle.ide.config.Preferences;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;

import org.jetbrains.annotations.NotNull;

public class JDeveloperInstall extends IdeInstance {

    /**
     * Read once at class initialisation, so changing the property later has no effect.
     * Boolean.valueOf gives true only for "true" in any letter case, and false for an unset
     * property.
     */
    public static boolean IS_DEV_MODE = isDevMode();

    private JDeveloperInstall(@NotNull IdeStorage storage) {
        super(storage);
    }

    public static JDeveloperInstall create() {
        return new JDeveloperInstall(JDeveloperStorageAdapter.getIdePreferencesStorage(Preferences.getPreferences()));
    }

    @Override
    public List<IdeModule> getModules() {
       List<IdeModule> projects = new ArrayList<IdeModule>();

        // With no workspaces loaded, the result is an empty list rather than null.
        if(Ide.getWorkspaces() == null) {
           return projects;
        }

        for (Workspace workspace : Ide.getWorkspaces().workspaces()) {
            for (Project project : workspace.projects()) {
                projects.add(new JDeveloperProject(project));
            }
        }
       return projects;
    }

    private static boolean isDevMode() {
        return Boolean.valueOf(System.getProperty("rebel.jdeveloper.dev_mode"));
    }
}
