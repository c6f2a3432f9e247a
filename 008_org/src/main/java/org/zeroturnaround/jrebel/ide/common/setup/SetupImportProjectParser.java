/*
 * Turns a JSON array of project objects into SetupImportProject values and checks each one before
 * it is kept. loadFromJsonArray drives the loop: jsonToProject reads the fields, then
 * validateProjectConfiguration enforces rules that span fields. The first failure of either ends
 * the whole load with an exception, so a caller gets every project or none.
 */
package org.zeroturnaround.jrebel.ide.common.setup;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class SetupImportProjectParser {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(SetupImportProjectParser.class);

    private static final String NAME = "name";
    private static final String ENABLE_JREBEL = "enableJRebel";
    private static final String ENABLE_REMOTE_SERVER_SUPPORT = "enableRemoteServerSupport";
    private static final String OVERWRITE_REBEL_XML = "overwriteRebelXml";
    private static final String OVERWRITE_REBEL_REMOTE_XML = "overwriteRebelRemoteXml";
    private static final String OVERRIDE_CONFIGURATION_FILE_LOCATION = "overrideConfigurationFileLocation";
    private static final String CONFIGURATION_FILE_LOCATION = "configurationFileLocation";

    @NotNull
    public static List<SetupImportProject> loadFromJsonArray(@NotNull JSONArray array) throws ImportException {
        List<SetupImportProject> projects = new ArrayList<>();
        // Each element is cast to JSONObject, so an element that is not an object stops the loop
        // with a ClassCastException rather than an ImportException.
        for (Object projectObject : array) {
            SetupImportProject project = jsonToProject((JSONObject) projectObject);
            // Null means name or enableJRebel was absent; the error is raised here so the whole
            // list is rejected rather than skipping the project.
            if (project == null) {
                throw new ImportException(String.format("Failed to parse project from %s", projectObject));
            }
            // Validation runs per project right after parsing, so projects before the first
            // invalid one are parsed but never returned.
            validateProjectConfiguration(project);
            projects.add(project);
        }
        return projects;
    }

    /**
     * Missing required fields are logged and reported as null, but a field of the wrong type
     * throws straight from JsonImportUtil.getBoolean.
     */
    @Nullable
    private static SetupImportProject jsonToProject(@NotNull JSONObject json) throws ImportException {
        String name = json.optString(NAME, null);
        // Both required values are read before either is checked, so an enableJRebel that is not a
        // boolean throws even when name is also missing.
        Boolean enableJRebel = JsonImportUtil.getBoolean(json, ENABLE_JREBEL, null);

        if (name == null) {
            log.error("Couldn't parse project name from {}", json);
            return null;
        } else if (enableJRebel == null) {
            log.error("Couldn't parse enableJRebel from {}", json);
            return null;
        }

        // Optional flags default to false, so unboxing into primitives cannot hit null.
        boolean enableRemoteServerSupport = JsonImportUtil.getBoolean(json, ENABLE_REMOTE_SERVER_SUPPORT, false);
        boolean overwriteRebelXml = JsonImportUtil.getBoolean(json, OVERWRITE_REBEL_XML, false);
        boolean overwriteRebelRemoteXml = JsonImportUtil.getBoolean(json, OVERWRITE_REBEL_REMOTE_XML, false);
        boolean overrideConfigurationFileLocation = JsonImportUtil.getBoolean(json, OVERRIDE_CONFIGURATION_FILE_LOCATION, false);
        // May stay null here; the override rule in validateProjectConfiguration decides whether
        // that is allowed.
        String configurationFileLocation = json.optString(CONFIGURATION_FILE_LOCATION, null);

        return new SetupImportProject(
            name,
            enableJRebel,
            enableRemoteServerSupport,
            overwriteRebelXml,
            overwriteRebelRemoteXml,
            overrideConfigurationFileLocation,
            configurationFileLocation
        );
    }

    /**
     * Example: enableRemoteServerSupport true with enableJRebel false fails, and
     * overrideConfigurationFileLocation true with no configurationFileLocation fails; a location
     * given without the override flag passes.
     */
    private static void validateProjectConfiguration(@NotNull SetupImportProject project) throws ImportException {
        if (project.isEnableRemoteServerSupport() && !project.isEnableJRebel()) {
            throw new ImportException(String.format("Invalid configuration for project %s. Remote server support enabled, but JRebel disabled.", project.getName()));
        }

        if (project.isOverrideConfigurationFileLocation() && (project.getConfigurationFileLocation() == null)) {
            throw new ImportException(String.format("Invalid configuration for project %s. Configuration file location overridden, but location is null.", project.getName()));
        }
    }

}
