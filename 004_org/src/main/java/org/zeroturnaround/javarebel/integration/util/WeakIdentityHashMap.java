package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys are held weakly and compared by identity (==), like WeakHashMap and IdentityHashMap together.
 */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {

  private final ReferenceQueue<K> queue = new ReferenceQueue<K>();
  private final Map<Key<K>, V> map;

  public WeakIdentityHashMap(int initialCapacity) {
    map = new HashMap<Key<K>, V>(initialCapacity);
  }

  public V get(Object key) {
    expunge();
    return map.get(new Key<Object>(key, null));
  }

  public V put(K key, V value) {
    expunge();
    return map.put(new Key<K>(key, queue), value);
  }

  public V remove(Object key) {
    expunge();
    return map.remove(new Key<Object>(key, null));
  }

  public boolean containsKey(Object key) {
    expunge();
    return map.containsKey(new Key<Object>(key, null));
  }

  public Set<Map.Entry<K, V>> entrySet() {
    expunge();
    Set<Map.Entry<K, V>> result = new HashSet<Map.Entry<K, V>>();
    for (Map.Entry<Key<K>, V> e : map.entrySet()) {
      K key = e.getKey().get();
      if (key != null) {
        result.add(new SimpleEntry<K, V>(key, e.getValue()));
      }
    }
    return result;
  }

  private void expunge() {
    for (Object ref; (ref = queue.poll()) != null;) {
      map.remove(ref);
    }
  }

  private static class Key<T> extends WeakReference<T> {
    private final int hash;

    Key(T referent, ReferenceQueue<? super T> queue) {
      super(referent, queue);
      hash = System.identityHashCode(referent);
    }

    public int hashCode() {
      return hash;
    }

    public boolean equals(Object o) {
      return o == this || (o instanceof Key && ((Key<?>) o).get() != null && ((Key<?>) o).get() == get());
    }
  }
}
