package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.classinfo.SharedClassInfoHandler;
import com.talnolio.jrebel.android.runtime.json.classinfo.ConstructorCacheEntry;
import com.talnolio.jrebel.android.runtime.json.classinfo.SignatureKey;
import com.talnolio.jrebel.android.runtime.runtime.util.StringCache;

/**
 * The device side of the tables the service shares with each reload (ReloadMetadata): class ids, method selectors
 * and the constructor cache. The current tables are the default context.
 */
public final class ClassNameNormalizer {

  private static final ClassNameNormalizer instance = new ClassNameNormalizer();

  // class ids stay the same across reloads
  private final StringCache ids = new StringCache();
  private volatile OwnerResolver strings = new OwnerResolver();
  private volatile SelectorTable selectors = new SelectorTable();
  private volatile ConstructorCache constructors = new ConstructorCache();

  public static ClassNameNormalizer getInstance() {
    return instance;
  }

  /** Takes the tables of a reload's metadata. */
  public synchronized void update(SharedClassInfoHandler handler) {
    strings = new OwnerResolver(handler.classIndices);
    selectors = new SelectorTable(handler.signatureIndices);
    ConstructorCache cache = new ConstructorCache();
    cache.entries.putAll(handler.constructorCache);
    constructors = cache;
  }

  public Integer getId(String className) {
    return ids.getIndex(className);
  }

  public String getMethodName(Integer selector, SelectorTable context) {
    return context.getKey(selector).name(strings);
  }

  public String getMethodDescriptor(Integer selector, SelectorTable context) {
    return context.getKey(selector).desc(strings);
  }

  public String resolveSelector(int selector, SelectorTable context) {
    SignatureKey key = context.getKey(selector);
    return key == null ? "<selector " + selector + ">" : key.signature(strings);
  }

  public ConstructorCacheEntry findConstructorEntry(String owner, String desc) {
    return constructors.findEntry(owner, desc);
  }

  public int getPlaceHolderKey(ConstructorCacheEntry entry) {
    return constructors.indexOf(entry);
  }

  public static SelectorTable getDefaultContext() {
    return instance.selectors;
  }

  public static SelectorTable getSelectorTable() {
    return instance.selectors;
  }

  public static ConstructorCache getConstructorCache() {
    return instance.constructors;
  }

  public static OwnerResolver getOwnerResolver() {
    return instance.strings;
  }
}
