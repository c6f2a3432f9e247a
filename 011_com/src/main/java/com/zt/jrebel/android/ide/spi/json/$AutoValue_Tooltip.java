/*
 * Immutable value holder behind Tooltip. The constructor rejects a null type or message, but
 * either reason field may be null. The accessors return the stored fields. equals, hashCode and
 * toString are built from all four fields, so two tooltips with the same values compare equal and
 * hash alike.
 */
package com.zt.jrebel.android.ide.spi.json;

import com.talnolio.jrebel.android.studio.RestartType;
import com.talnolio.jrebel.android.studio.RuntimeEvent;

abstract class $AutoValue_Tooltip extends Tooltip {

    private final TooltipType type;
    private final RuntimeEvent applicationInstallReason;
    private final RestartType restartType;
    private final String message;

    $AutoValue_Tooltip(
            TooltipType type,
            RuntimeEvent applicationInstallReason,
            RestartType restartType,
            String message) {
        if (type == null) {
            throw new NullPointerException("Null type");
        }
        this.type = type;
        // Both reason fields accept null, because Tooltip.create passes null for whichever one
        // does not apply.
        this.applicationInstallReason = applicationInstallReason;
        this.restartType = restartType;
        if (message == null) {
            throw new NullPointerException("Null message");
        }
        this.message = message;
    }

    @Override
    public TooltipType type() {
        return type;
    }

    @Override
    RuntimeEvent getApplicationInstallReason() {
        return applicationInstallReason;
    }

    @Override
    RestartType getRestartType() {
        return restartType;
    }

    @Override
    public String message() {
        return message;
    }

    @Override
    public String toString() {
        return "Tooltip{"
                + "type=" + type + ", "
                + "applicationInstallReason=" + applicationInstallReason + ", "
                + "restartType=" + restartType + ", "
                + "message=" + message
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Compares against any Tooltip through its accessors rather than only this class, so
        // another Tooltip subclass holding equal values also matches.
        if (o instanceof Tooltip) {
            Tooltip that = (Tooltip) o;
            return (this.type.equals(that.type()))
                    && ((this.applicationInstallReason == null) ? (that.getApplicationInstallReason() == null) : this.applicationInstallReason.equals(that.getApplicationInstallReason()))
                    && ((this.restartType == null) ? (that.getRestartType() == null) : this.restartType.equals(that.getRestartType()))
                    && (this.message.equals(that.message()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 1000003 and XORs in one field's hash, using 0 for a null reason,
        // so values that are equal under equals hash alike. The first step gives 1 * 1000003 =
        // 1000003 before type's hash is mixed in, and int overflow just wraps.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.type.hashCode();
        h$ *= 1000003;
        h$ ^= (applicationInstallReason == null) ? 0 : this.applicationInstallReason.hashCode();
        h$ *= 1000003;
        h$ ^= (restartType == null) ? 0 : this.restartType.hashCode();
        h$ *= 1000003;
        h$ ^= this.message.hashCode();
        return h$;
    }

}
