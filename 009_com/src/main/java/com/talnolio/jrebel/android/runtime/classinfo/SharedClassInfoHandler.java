/*
 * Carries the tables of one reload: class and signature index maps, constructor cache entries by
 * index, and a wrapper per class name that ClassInfoRegistryClient.update converts into
 * RuntimeClassInfo. It is Serializable, so it can be passed along as a whole.
 */
package com.talnolio.jrebel.android.runtime.classinfo;

import com.talnolio.jrebel.android.runtime.json.classinfo.ConstructorCacheEntry;
import com.talnolio.jrebel.android.runtime.json.classinfo.RuntimeClassInfoWrapper;
import com.talnolio.jrebel.android.runtime.json.classinfo.SignatureKey;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SharedClassInfoHandler implements Serializable {
  public String name;
  public Map<String,Integer> classIndices;
  public Map<SignatureKey,Integer> signatureIndices;
  public Map<Integer,ConstructorCacheEntry> constructorCache;

  /**
   * Only this map is created here; the other three must be assigned by whoever fills the handler.
   */
  public final Map<String, RuntimeClassInfoWrapper> wrapperCache = Collections.synchronizedMap(new HashMap<String, RuntimeClassInfoWrapper>());

  public final synchronized void putWrapper(String className, RuntimeClassInfoWrapper wrapper) {
    wrapperCache.put(className, wrapper);
  }

  /**
   * Throws NullPointerException if any of the three public maps was never assigned.
   */
  public final synchronized void clearAll() {
    wrapperCache.clear();
    classIndices.clear();
    signatureIndices.clear();
    constructorCache.clear();
  }
}
