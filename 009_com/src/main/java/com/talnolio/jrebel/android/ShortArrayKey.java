/*
 * Wraps an array of 16-bit indices into a ShortTable as a comparable key. Keys are ordered element
 * by element, with each element read as unsigned, and ties are broken by array length through
 * ClassNameMapper.compare.
 */
package com.talnolio.jrebel.android;

/**
 * Maps an array of 16-bit elements into comparable values.
 */
public final class ShortArrayKey implements Comparable {
  public static final ShortArrayKey EMPTY = new ShortArrayKey(null, ShortTable.EMPTY_INDICES);

  private final ShortTable owner;
  public final short[] indices;

  public ShortArrayKey(ShortTable owner, short[] indices) {
    this.owner = owner;
    this.indices = indices;
  }

  @Override
  public String toString() {
    StringBuilder printer = new StringBuilder();
    printer.append("(");
    for (int i = 0, il = indices.length; i < il; i++) {
      // Without an owner, as for EMPTY, the raw index values are printed; elements get no
      // separators.
      printer.append(owner != null ? owner.entries.get(indices[i]) : indices[i]);
    }
    printer.append(")");
    return printer.toString();
  }

  @Override
  public int compareTo(Object object) {
    ShortArrayKey a = this;
    ShortArrayKey b = (ShortArrayKey) object;
    // Example: a stored short of -32768 reads as 32768 and so sorts after 1. Keys (1, 2) and (1,
    // 2, 3) match on both shared elements and fall through to the length comparison.
    for (int i = 0; (i < a.indices.length) && (i < b.indices.length); ++i) {
      if (a.indices[i] != b.indices[i]) {
        // elements are compared as unsigned 16-bit values
        return (a.indices[i] & 0xffff) >= (b.indices[i] & 0xffff) ? 1 : -1;
      }
    }
    return ClassNameMapper.compare(a.indices.length, b.indices.length);
  }
}
