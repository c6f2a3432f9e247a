/*
 * Holds the shared reload state: class info and rename registries, constructor cache, owner and
 * selector tables, string pool and method info cache, plus the phase, a version number, a
 * one-permit lock and the agent's class repository. resolveReloadCache commits a reload by
 * resolving class names, moving runtime-named classes into the by-name map, seeding lambda
 * counters and clearing rename rules and pending entries. resetCaches instead rolls pending
 * versions back and empties the registries. setPhase only lets the phase move forward.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.classinfo.SignatureKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Contains current reload state.
 */
public final class ReloadContext2 implements ReloadContext, Serializable {
	public ReloadPhase phase;
	public final ClassInfoRegistry classInfo;
	public final RenameRegistry classHierarchy;
	public final ConstructorCache reloadCache;
	private final OwnerResolver ownerResolver;
	private final SelectorTable selectorTable;
	private final StringPool stringPool;
	private final MethodInfoCache methodInfoCache;
	public int version;
	/**
	 * Transient, like agentHandler, so a deserialized instance holds null here until it is
	 * reassigned.
	 */
	public transient Semaphore reloadLock;
	public transient ClassRepository agentHandler;
	/**
	 * Keyed by version, holding the class info each version gets back if resetCaches runs; emptied
	 * by both resolveReloadCache and resetCaches.
	 */
	private final Map<ClassVersion, ClassInfoData> pendingReloads;

	public ReloadContext2() {
		phase = ReloadPhase.INSTRUMENTING;
		classInfo = new ClassInfoRegistry();
		ownerResolver = new OwnerResolver();
		selectorTable = new SelectorTable();
		stringPool = new StringPool();
		methodInfoCache = new MethodInfoCache();
		reloadCache = new ConstructorCache();
		classHierarchy = new RenameRegistry();
		reloadLock = new Semaphore(1);
		pendingReloads = new HashMap<ClassVersion, ClassInfoData>();
	}

	@Override
	public ClassInfoRegistry getClassInfo() {
		return classInfo;
	}

	@Override
	public RenameRegistry getClassHierarchy() {
		return classHierarchy;
	}

	@Override
	public ConstructorCache getReloadCache() {
		return reloadCache;
	}

	@Override
	public OwnerResolver getClassInfoHandler() {
		return ownerResolver;
	}

	@Override
	public SelectorTable getSharedClassInfoHandler() {
		return selectorTable;
	}

	@Override
	public StringPool getStringPool() {
		return stringPool;
	}

	@Override
	public MethodInfoCache getMethodInfoCache() {
		return methodInfoCache;
	}

	@Override
	public void clearCaches() {
		// Only transient and compactable data is dropped; the registered class maps stay, unlike
		// in resetCaches.
		classInfo.sharedClassInfoHandler.clearTransient();
		ownerResolver.compact();
		selectorTable.compact();
		reloadCache.cachedConstructors.clear();
	}

	@Override
	public ClassRepository getAgentHandler() {
		return agentHandler;
	}

	@Override
	public void setAgentHandler(ClassRepository handler) {
		agentHandler = handler;
	}

	@Override
	public ReloadPhase getPhase() {
		return phase;
	}

	@Override
	public void setPhase(ReloadPhase newPhase) {
		// Phases are ordered INSTRUMENTING, INSTRUMENTED, RELOADING, RELOADED; staying in the same
		// phase is allowed, but going from RELOADED to INSTRUMENTED, for example, throws.
		if (newPhase.ordinal() < phase.ordinal()) {
			throw new IllegalStateException("Cannot change " + phase + " to " + newPhase);
		}
		phase = newPhase;
	}

	@Override
	public void resolveReloadCache() {
		// resolve the names of the registered classes
		for (String key : classHierarchy.classesByRuntimeName.keySet()) {
			for (ClassInfo info : classHierarchy.classesByRuntimeName.get(key)) {
				info.name = classHierarchy.resolveName(info.name);
			}
		}

		// resolve renamed classes
		if (!classHierarchy.classesByRuntimeName.isEmpty()) {
			// In the reloading phases each list goes under its resolved name, replacing any list
			// there; earlier, it goes under its own key, merged with any existing list through
			// RenameRegistry.indexByName, with runtime entries winning on equal keys.
			if (getPhase().isReloadingOrReloaded()) {
				for (String key : classHierarchy.classesByRuntimeName.keySet()) {
					classHierarchy.classesByName.put(classHierarchy.resolveName(key),
						classHierarchy.classesByRuntimeName.get(key));
				}
			} else {
				for (Map.Entry<String, List<ClassInfo>> entry : classHierarchy.classesByRuntimeName.entrySet()) {
					String key = entry.getKey();
					List<ClassInfo> value = entry.getValue();
					List<ClassInfo> existing = classHierarchy.classesByName.get(key);
					List<ClassInfo> merged;
					if (existing == null) {
						merged = value;
					} else {
						Map<String, ClassInfo> byName = RenameRegistry.indexByName(existing);
						byName.putAll(RenameRegistry.indexByName(value));
						merged = new ArrayList<ClassInfo>(byName.values());
					}
					classHierarchy.classesByName.put(key, merged);
				}
			}
		}

		// record the highest lambda index per class name
		for (String name : classHierarchy.classesByName.keySet()) {
			// Only names without a counter get one: the highest lambda index found among their
			// classes' super names, or 0.
			Integer counter = classHierarchy.versionCounters.get(name);
			if (counter == null) {
				int index = 0;
				for (ClassInfo candidate : classHierarchy.classesByName.get(name)) {
					index = Math.max(index, LambdaBytecodeUtils.getLambdaIndex(candidate.superName));
				}
				classHierarchy.versionCounters.put(name, index);
			}
		}
		classHierarchy.clearRenameRules();
		classInfo.flushPending();
		// Clearing this here keeps the committed versions, so a later resetCaches has nothing left
		// to restore.
		pendingReloads.clear();
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public void putPendingReload(ClassVersion key, ClassInfoData info) {
		// A second entry for the same version replaces the first.
		pendingReloads.put(key, info);
	}

	public void resetCaches() {
		classHierarchy.clearRenameRules();
		classInfo.pendingInfos.clear();
		classInfo.changedInfos.clear();
		classInfo.loadedInfos.clear();
		classInfo.sharedClassInfoHandler.cachedInfos.clear();

		for (ClassVersion classVersion : pendingReloads.keySet()) {
			ClassInfoData currentInfo = pendingReloads.get(classVersion);
			// Restores each version's change flags from their was* copies and sets its current
			// info to the stored one.
			classVersion.changed = classVersion.wasChanged;
			classVersion.structurallyChanged = classVersion.wasStructurallyChanged;
			classVersion.currentInfo = currentInfo;
		}

		pendingReloads.clear();

		// Every class listed in indexByName is removed from byName and its index from byIndex
		// before compacting; the selector table gets the same treatment by signature key.
		for (String clazz : ownerResolver.indexByName.keySet()) {
			Integer owner_id = ownerResolver.indexByName.get(clazz);
			ownerResolver.byName.remove(clazz);
			ownerResolver.byIndex.remove(owner_id);
		}
		ownerResolver.compact();

		for (SignatureKey key : selectorTable.indexByKey.keySet()) {
			Integer referenceIndex = selectorTable.indexByKey.get(key);
			selectorTable.byKey.remove(key);
			selectorTable.byIndex.remove(referenceIndex);
		}
		selectorTable.compact();
	}
}
