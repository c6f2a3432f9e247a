package com.talnolio.jrebel.android.studio;

import java.nio.file.Path;

public class AppIdToIndexStores {

    public static AppIdToIndexStore open(Path workingDirectory) {
        final LockFile lockFile = new LockFile(workingDirectory.resolve("app-id-to-index.db.lock"));
        return new FileAppIdIndexStore(workingDirectory.resolve("app-id-to-index.db"), lockFile);
    }
}
