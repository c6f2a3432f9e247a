/*
 * Keeps the set of project names already imported from setup JSON and persists it across IDE
 * sessions as a JSON array of strings under one storage key. The single shared instance is built
 * lazily by getInstance and loads the set from IDE storage once, in its constructor. After that,
 * markProjectAsImported adds a name and rewrites the whole array only when the name is new. Read
 * and write failures are logged, not thrown, so an unreadable stored value starts as an empty set.
 */
package org.zeroturnaround.jrebel.ide.common.setup;

import com.talnolio.jrebel.ide.common.IdeInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class SetupImportProjectsCache {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(SetupImportProjectsCache.class);

    private static final String PROJECTS_STORAGE_KEY = "com.talnolio.jrebel.ide.SetupJsonSuccessfullyImportedProjects";

    private static SetupImportProjectsCache instance;

    /**
     * In-memory copy that all reads use; storage is only read again when a new instance is
     * created.
     */
    private final Set<String> processedProjectNames;

    private SetupImportProjectsCache() {
        this.processedProjectNames = loadFromIdeStorage();
    }

    @NotNull
    public synchronized static SetupImportProjectsCache getInstance() {
        if (instance == null) {
            instance = new SetupImportProjectsCache();
        }
        return instance;
    }

    /**
     * An absent, empty or unparsable stored string yields a fresh empty set instead of an error.
     */
    private Set<String> loadFromIdeStorage() {
        try {
            String projectsAsString = IdeInstance.getInstance().storage().getString(PROJECTS_STORAGE_KEY);
            if (projectsAsString != null && !projectsAsString.isEmpty()) {
                JSONArray projectsArray = new JSONArray(projectsAsString);
                if (projectsArray != null) {
                    return readProjectNamesFromJsonArray(projectsArray);
                }
            }
        } catch (Exception e) {
            log.error("Unable to read setup json imported projects from IdeStorage due to exception", e);
        }
        return new HashSet<>();
    }

    @NotNull
    private Set<String> readProjectNamesFromJsonArray(@NotNull JSONArray projectsArray) {
        Set<String> names = new HashSet<>();
        for (Object nameObject : projectsArray) {
            if (nameObject instanceof String) {
                names.add((String) nameObject);
            }
        }
        return names;
    }

    /**
     * Writes the entire set each time; on failure the in-memory set keeps the name while storage
     * does not.
     */
    private void saveToIdeStorage() {
        try {
            IdeInstance.getInstance().storage().setString(PROJECTS_STORAGE_KEY, new JSONArray(new ArrayList<>(processedProjectNames)).toString());
        } catch (Exception e) {
            log.error("Failed to save successfully imported setup json project names to IdeStorage due to exception", e);
        }
    }

    @NotNull
    public Set<String> getProcessedProjectNames() {
        return Collections.unmodifiableSet(processedProjectNames);
    }

    public void markProjectAsImported(@NotNull SetupImportProject project) {
        // Set.add returns false for a name already present, which skips a redundant storage write.
        if (processedProjectNames.add(project.getName())) {
            saveToIdeStorage();
        }
    }

}
