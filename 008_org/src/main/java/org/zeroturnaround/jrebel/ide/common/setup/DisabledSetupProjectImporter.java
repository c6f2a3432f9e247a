package org.zeroturnaround.jrebel.ide.common.setup;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/** The importer of an IDE that does not import jr-setup.json projects: only the remote servers are imported. */
public class DisabledSetupProjectImporter implements SetupProjectImporter {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(DisabledSetupProjectImporter.class);

    @Override
    public void importProjects(@NotNull List<SetupImportProject> projects) {
        log.debug("Project import is not supported in this IDE, skipping {}", projects);
    }
}
