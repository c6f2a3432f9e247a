/*
 * Pairs a module with the ID of a service and owns a ServiceTracker created for the module's
 * project. stop delegates to that tracker. Equality and hashCode use only module and serviceId, so
 * two instances for the same pair match in sets and maps even though each holds its own tracker.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.module.Module;
import com.talnolio.jrebel.android.ServiceTracker;

/**
 * Tracks a module and the ID of its running service.
 */
public class RunningServiceInfo {
    public final Module module;
    public final String serviceId;
    public final ServiceTracker helper;

    public RunningServiceInfo(Module module, String serviceId) {
        this.module = module;
        this.serviceId = serviceId;
        // The module is dereferenced here, so a null module fails with a NullPointerException in
        // the constructor, even though equals and hashCode tolerate null.
        this.helper = new ServiceTracker(module.getProject());
    }

    public void stop() {
        helper.stop();
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        RunningServiceInfo that = (RunningServiceInfo) other;
        if (module != null ? !module.equals(that.module) : that.module != null) {
            return false;
        }
        return serviceId != null ? serviceId.equals(that.serviceId) : that.serviceId == null;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination; a null module or serviceId contributes 0, so both
        // null gives a hash of 0.
        int result = module != null ? module.hashCode() : 0;
        result = 31 * result + (serviceId != null ? serviceId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The helper is left out of the text, as it is left out of equality.
        return "RunningServiceInfo{" +
            "serviceId=" + serviceId +
            ", module=" + module +
            '}';
    }
}
