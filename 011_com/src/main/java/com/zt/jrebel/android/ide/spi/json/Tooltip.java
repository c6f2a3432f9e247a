/*
 * Abstract tooltip value with a type, a message and a state-lost reason stored in one of two typed
 * slots. create sorts a StateLostReason into the matching slot by its runtime class and builds an
 * AutoValue_Tooltip. stateLostReason reverses that choice when read back. typeAdapter exposes the
 * Gson adapter that serializes it.
 */
package com.zt.jrebel.android.ide.spi.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.talnolio.jrebel.android.studio.RestartType;
import com.talnolio.jrebel.android.studio.RuntimeEvent;
import com.talnolio.jrebel.android.studio.StateLostReason;

public abstract class Tooltip {

    public abstract TooltipType type();

    /**
     * The slot getters are package-private, so outside callers reach the reason only through
     * stateLostReason.
     */
    abstract RuntimeEvent getApplicationInstallReason();

    abstract RestartType getRestartType();

    public abstract String message();

    public StateLostReason stateLostReason() {
        RuntimeEvent applicationInstallReason = getApplicationInstallReason();
        RestartType restartType = getRestartType();

        // Exactly one slot must be set. Both set, or both null (which JSON reading can produce),
        // ends in IllegalStateException.
        if (applicationInstallReason != null && restartType == null) {
            return applicationInstallReason;
        }

        if (applicationInstallReason == null && restartType != null) {
            return restartType;
        }

        throw new IllegalStateException("Only one of applicationInstallReason or restartType can and must exist");
    }

    public static Tooltip create(TooltipType type, StateLostReason reason, String message) {
        // A null reason matches neither instanceof test and so throws IllegalStateException.
        if (reason instanceof RuntimeEvent) {
            return new AutoValue_Tooltip(type, (RuntimeEvent) reason, null, message);
        } else if (reason instanceof RestartType) {
            return new AutoValue_Tooltip(type, null, (RestartType) reason, message);
        } else {
            throw new IllegalStateException("Unknown type: " + reason);
        }
    }

    /**
     * Each call builds a fresh adapter whose defaults are all null.
     */
    public static TypeAdapter<Tooltip> typeAdapter(Gson gson) {
        return new AutoValue_Tooltip.GsonTypeAdapter(gson);
    }

}
