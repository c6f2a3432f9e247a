package org.zeroturnaround.jrebel.ide.common.setup;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Applies the jr-setup.json projects in the IDE; each IDE plug-in that supports it hands one in through CommonStartup. */
public interface SetupProjectImporter {

    void importProjects(@NotNull List<SetupImportProject> projects);
}
