/*
 * Visits resources, and for each name ending in .class asks the checksum tracker for its
 * ChangeStatus and files the resource under that status in the ChangeTracker; other resources are
 * only logged.
 */
package com.talnolio.jrebel.android;

import java.util.HashSet;
import java.util.Set;

public final class ClassChangeRecorder extends ClassEntryProcessor {

    private final ChecksumTracker state;

    private final ChangeTracker changes;

    private final Set<String> seenClasses;

    public ClassChangeRecorder(ReloadContext3 ctx, ChecksumTracker state, ChangeTracker changes) {
        super(ctx);
        this.state = state;
        this.changes = changes;
        this.seenClasses = new HashSet<String>();
    }

    @Override
    public final void processClass(Resource resource) {
        final String name = resource.getName();
        String resourceName = name;
        if (name.endsWith(".class")) {
            ChangeStatus kind = state.update2(resource);
            // A class name this recorder met earlier is filed as UNCHANGED whatever update2
            // returned, so across several walks with one recorder only the first copy can count as
            // added or changed.
            if (!seenClasses.add(resourceName)) {
                kind = ChangeStatus.UNCHANGED;
            }
            if (kind == ChangeStatus.UNCHANGED) {
                logger.trace("Found {} {}", kind, resourceName);
            } else {
                logger.debug("Found {} {}", kind, resourceName);
            }
            changes.put(resource, kind);
        } else {
            logger.trace("Skipped {}", resourceName);
        }
    }
}
