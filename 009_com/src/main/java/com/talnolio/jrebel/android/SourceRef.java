/*
 * Holds three indexes into a ShortTable and resolves them to text for display when a table is
 * present.
 */
package com.talnolio.jrebel.android;

public final class SourceRef implements Comparable {

  private final ShortTable table;

  public final int keyIndex;
  public final int nameIndex;
  public final int valueIndex;

  public SourceRef(ShortTable table, int key, int name, int value) {
    this.table = table;
    this.keyIndex = key;
    this.nameIndex = name;
    this.valueIndex = value;
  }

  @Override
  public String toString() {
    if (table == null) {
      // Without a table the raw indexes print separated by spaces, e.g. 3 7 12.
      return keyIndex + " " + nameIndex + " " + valueIndex;
    }

    return table.keys.get(keyIndex) + ": " + table.names.get(nameIndex) + " " + table.valueAt(valueIndex);
  }

  @Override
  public int compareTo(Object o) {
    // Orders by name index, then value index, each through ClassNameMapper.compare; keyIndex plays
    // no part, and an argument that is not a SourceRef fails this cast.
    SourceRef that = (SourceRef) o;

    if (this.nameIndex != that.nameIndex) {
      return ClassNameMapper.compare(this.nameIndex, that.nameIndex);
    }

    return ClassNameMapper.compare(this.valueIndex, that.valueIndex);
  }

}
