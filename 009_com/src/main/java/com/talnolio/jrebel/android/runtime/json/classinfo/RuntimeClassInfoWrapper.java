/*
 * Serializable carrier for a class's runtime metadata: access flags, proxy class name, version,
 * interface and reinit flags, reflection snapshot, super name, interfaces, inner-class access map,
 * annotation data and a serialVersionUID. It holds no class loader. toRuntimeInfo joins the stored
 * values with a loader supplied at call time to build a RuntimeClassInfo. All fields are final,
 * but arrays, maps and nested objects are stored and returned by reference. Changes made through a
 * getter therefore show up in every later conversion.
 */
package com.talnolio.jrebel.android.runtime.json.classinfo;

import com.talnolio.jrebel.android.runtime.classinfo.RuntimeClassInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.ReflectionInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationClassInfo;

import java.io.Serializable;
import java.util.Map;

public class RuntimeClassInfoWrapper implements Serializable {

	private final String pcn;
	private final int v;
	private final boolean isI;
	private final boolean nre;
	private final boolean rir;
	private final ReflectionInfo inf;
	private final String sn;
	private final String[] itf;
	private final int acc;
	private final Map<String, Integer> ica;
	private final AnnotationClassInfo aInf;
    /**
     * Boxed Long, so this slot can hold null.
     */
    private final Long SVUID;

	public RuntimeClassInfoWrapper(int access, String proxyClassName, int version, boolean isInterface,
                                          boolean reinitNeeded, boolean immediateReinit, ReflectionInfo reflectionInfo,
                                          String superName, String[] interfaces, Map<String, Integer> innerAccess,
                                          AnnotationClassInfo annotationClassInfo,
                                          Long serialVersionUID) {
		this.acc = access;
		this.pcn = proxyClassName;
		this.v = version;
		this.isI = isInterface;
		this.nre = reinitNeeded;
		this.rir = immediateReinit;
		this.inf = reflectionInfo;
		this.sn = superName;
		this.itf = interfaces;
		this.ica = innerAccess;
		this.aInf = annotationClassInfo;
        this.SVUID = serialVersionUID;
    }

	public RuntimeClassInfo toRuntimeInfo(ClassLoader classLoader) {
		// Passes the loader first, then each getter in the same order as this class's constructor
		// parameters, so keep the two lists aligned when a field is added.
		return new RuntimeClassInfo(classLoader,
		                            getAccess(),
		                            getProxyClassName(),
		                            getVersion(),
		                            isIsInterface(),
		                            getReinitNeeded(),
		                            requireImmediateReinit(),
		                            getReflectionInfo(),
		                            getSuperName(),
		                            getInterfaces(),
		                            getInnerAccess(),
		                            getAnnotationClassInfo(),
                                    getSerialVersionUID());
	}

	public String getProxyClassName() {
		return pcn;
	}

	public int getVersion() {
		return v;
	}

	public boolean isIsInterface() {
		return isI;
	}

	public boolean getReinitNeeded() {
		return nre;
	}

	public boolean requireImmediateReinit() {
		return rir;
	}

	public ReflectionInfo getReflectionInfo() {
		return inf;
	}

	public String getSuperName() {
		return sn;
	}

	public String[] getInterfaces() {
		// Returns the stored array itself, not a copy.
		return itf;
	}

	public int getAccess() {
		return acc;
	}

	public Map<String, Integer> getInnerAccess() {
		return ica;
	}

	public AnnotationClassInfo getAnnotationClassInfo() {
		return aInf;
	}

    public Long getSerialVersionUID() {
        return SVUID;
    }
}
