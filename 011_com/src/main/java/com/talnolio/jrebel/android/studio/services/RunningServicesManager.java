/*
 * Keeps the services the IDE knows of, keyed by the service id of each entry's invoked service,
 * and answers queries over them. Every public method is synchronized on the instance, so the map
 * and the set of removed ids are read and changed under one lock. Queries split entries by whether
 * they are warmup entries, and by module, invoked-service label, project or reported pid, using
 * small static predicates. Removing an entry closes it and records its id, so callers can tell a
 * removed service from one that was never added.
 */
package com.talnolio.jrebel.android.studio.services;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.studio.DefaultModeServiceInfo;
import com.talnolio.jrebel.android.studio.ServiceInfo;
import com.talnolio.jrebel.android.studio.WarmupServiceInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunningServicesManager {
    private static final Logger logger = LoggerFactory.getLogger(RunningServicesManager.class);

    /**
     * Keyed by getInvokedService().getServiceId(), while the module and label filters below
     * compare getLabel(), so a lookup by id and a filter by label use different values.
     */
    private final Map<String, ServiceInfo> services = new HashMap<String, ServiceInfo>();
    /**
     * Ids are only ever added here and no method clears them, so an id stays marked even if a
     * service with the same id is added again.
     */
    private final Set<String> removedServiceIds = new HashSet<String>();

    public synchronized boolean hasActiveServices() {
        // True when at least one entry is not a warmup entry; false for an empty map.
        return services.values().stream().anyMatch(RunningServicesManager::isServiceRunning);
    }

    public synchronized boolean hasActiveService(final Module module, final String id) {
        return services.values().stream().filter(s -> isInModule(module, s))
                                         .filter(s -> equalsServiceId(id, s))
                                         .anyMatch(RunningServicesManager::isServiceActive);
    }
    /**
     * Keeps warmup entries whose module equals the given one and whose label equals runConfigId,
     * then casts each one; a warmup entry that is not a WarmupServiceInfo would throw
     * ClassCastException.
     */
    public synchronized List<WarmupServiceInfo> getActiveServices(Module module, String runConfigId) {
       return services.values().stream().filter(ServiceInfo::isWarmup)
                                        .filter(s -> hasModule(module, s))
                                        .filter(s -> hasServiceId(runConfigId, s))
                                        .map(RunningServicesManager::asService)
                                        .collect(Collectors.toList());
    }
    /**
     * Uses the same cast as getActiveServices, but filters only by the project of the entry's
     * module.
     */
    public synchronized List<WarmupServiceInfo> getActiveServicesForProject(Project project) {
        return services.values().stream().filter(ServiceInfo::isWarmup)
                                         .filter(s -> belongsToProject(project, s))
                                         .map(RunningServicesManager::asServiceInstance)
                                         .collect(Collectors.toList());
    }

    public synchronized boolean hasStoppedServices() {
        // True as soon as any entry is a warmup entry.
        return services.values().stream().anyMatch(ServiceInfo::isWarmup);
    }
    public synchronized List<ServiceInfo> getServicesForProject(Project project) {
        return services.values().stream().filter(s -> matchesProject(project, s)).collect(Collectors.toList());
    }
    /**
     * Returns non-warmup entries whose module and label match; serviceId is compared with the
     * label, not with the map key.
     */
    public synchronized List<ServiceInfo> findServices(Module module, String serviceId) {
       return services.values().stream().filter(RunningServicesManager::isActive)
                                        .filter(s -> matchesModule(module, s))
                                        .filter(s -> matchesServiceId(serviceId, s))
                                        .collect(Collectors.toList());
    }
    
    public synchronized Optional<ServiceInfo> getSingleService() {
        logger.debug("Has {} services instances running", services.size());
        // Yields the entry only when there is exactly one, of either kind; zero or two or more
        // entries give empty, so a warmup entry plus a running one gives empty.
        return services.size() == 1 ? Optional.of(services.values().iterator().next()) : Optional.<ServiceInfo>empty();
    }
    
    public synchronized void addService(ServiceInfo service) {
        logger.debug("Adding service with id {}", service);
        // An entry whose id is already present replaces the earlier one.
        services.put(service.getInvokedService().getServiceId(), service);
    }

    public synchronized void removeService(String serviceID) {
        logger.debug("Removing service with id {}", serviceID);
        ServiceInfo removed = services.remove(serviceID);
        // Unknown ids are ignored: nothing is recorded and nothing is closed. The close runs while
        // the lock is still held.
        if (removed != null) {
            removedServiceIds.add(serviceID);
            removed.close();
        }
    }

    public synchronized Optional<ServiceInfo> getService(String serviceId) {
        return Optional.ofNullable(services.get(serviceId));
    }

    public synchronized Optional<DefaultModeServiceInfo> findService(String serviceId) {
        // Empty both when the id is absent and when the entry is not a DefaultModeServiceInfo.
        return getService(serviceId).filter(DefaultModeServiceInfo.class::isInstance).map(DefaultModeServiceInfo.class::cast);
    }

    public synchronized boolean wasRemoved(String serviceId) {
        return removedServiceIds.contains(serviceId);
    }

    public synchronized Optional<ServiceInfo> findServiceByPid(int pid) {
        // Only ready entries are checked; when several match, the first in HashMap iteration order
        // wins, and that order is not defined.
        return services.values().stream().filter(ServiceInfo::isReady)
                                         .filter(s -> matchesPid(pid, s))
                                         .findFirst();
    }

    private static boolean matchesPid(int pid, ServiceInfo s) {
        // Any exception while reading the pid counts as no match, so one entry without runtime
        // info does not break the whole search.
        try {
            return pid == s.getRuntimeServiceInfo().getPid();
        } catch (Exception e) {
            // runtime info not there yet
            logger.debug("A service has not yet reported its PID");
            return false;
        }
    }
    private static boolean matchesServiceId(String serviceId, ServiceInfo s) {
        return s.getInvokedService().getLabel().equals(serviceId);
    }
    private static boolean matchesModule(Module module, ServiceInfo s) {
        return s.getInvokedService().getModule().equals(module);
    }
    private static boolean isActive(ServiceInfo s) {
        return !s.isWarmup();
    }
    private static boolean matchesProject(Project project, ServiceInfo s) {
        return project.equals(s.getInvokedService().getModule().getProject());
    }
    private static WarmupServiceInfo asServiceInstance(ServiceInfo s) {
        return (WarmupServiceInfo) s;
    }
    private static boolean belongsToProject(Project project, ServiceInfo s) {
        return project.equals(s.getInvokedService().getModule().getProject());
    }
    private static WarmupServiceInfo asService(ServiceInfo s) {
        return (WarmupServiceInfo) s;
    }
    private static boolean hasServiceId(String runConfigId, ServiceInfo s) {
        return s.getInvokedService().getLabel().equals(runConfigId);
    }
    private static boolean hasModule(Module module, ServiceInfo s) {
        return s.getInvokedService().getModule().equals(module);
    }
    private static boolean isServiceActive(ServiceInfo service) {
        return !service.isWarmup();
    }
    private static boolean equalsServiceId(final String id, ServiceInfo s) {
        return s.getInvokedService().getLabel().equals(id);
    }
    private static boolean isInModule(final Module module, ServiceInfo s) {
        return s.getInvokedService().getModule().equals(module);
    }
    private static boolean isServiceRunning(ServiceInfo s) {
        return !s.isWarmup();
    }    
}
