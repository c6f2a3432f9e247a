package org.zeroturnaround.javarebel.integration.support;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;

/**
 * A Javassist processor whose results are kept: a class with the same bytecode is patched again only when the
 * caching policy's key (what the patch depends on besides the bytecode) differs.
 */
public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  private final Map<String, byte[]> cache = Collections.synchronizedMap(new HashMap<String, byte[]>());

  /**
   * What the patch depends on besides the class's bytecode.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags();
  }

  byte[] process(ClassPool cp, ClassLoader cl, String classname, byte[] bytecode) throws Exception {
    CachingPolicy policy = getCachingPolicy(cp, cl);
    if (policy.key == null) {
      return super.process(cp, cl, classname, bytecode);
    }
    String key = classname + "#" + Arrays.hashCode(bytecode) + "#" + bytecode.length + "#" + policy.key;
    byte[] result = cache.get(key);
    if (result == null) {
      result = super.process(cp, cl, classname, bytecode);
      cache.put(key, result);
    }
    return result;
  }

  public static class CachingPolicy {

    /** Never keep the result. */
    public static final CachingPolicy NEVER = new CachingPolicy(null);

    final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    /** The result depends on which of the named classes the class pool has. */
    public static CachingPolicy keyOnClasses(ClassPool cp, String... classNames) {
      StringBuilder key = new StringBuilder("classes:");
      for (String className : classNames) {
        key.append(cp.getOrNull(className) != null ? '1' : '0');
      }
      return new CachingPolicy(key.toString());
    }

    /** The result depends on the flags. */
    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy("flags:" + Arrays.toString(flags));
    }
  }
}
