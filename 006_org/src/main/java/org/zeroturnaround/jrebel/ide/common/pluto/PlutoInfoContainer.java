package org.zeroturnaround.jrebel.ide.common.pluto;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A setup manual as a tree of records, read from an outline (two spaces a level; '#' lines are comments): JVM bitness,
 * target environment, remote OS, then the steps with their lines.
 */
public class PlutoInfoContainer {

  private final Record root = new Record("");

  public PlutoInfoContainer(String text) {
    List<Record> path = new ArrayList<>();
    path.add(root);
    for (String line : text.split("\r?\n")) {
      String trimmed = line.trim();
      if (trimmed.isEmpty() || trimmed.startsWith("#")) {
        continue;
      }
      int depth = Math.min((line.length() - line.replaceAll("^ +", "").length()) / 2 + 1, path.size());
      Record record = new Record(trimmed);
      path.get(depth - 1).records.add(record);
      path.subList(depth, path.size()).clear();
      path.add(record);
    }
  }

  public Record getRoot() {
    return root;
  }

  /** The names of the records {@code depth} levels below {@code record}, each once. */
  public Set<String> extractUniqueNames(Record record, int depth) {
    Set<String> names = new LinkedHashSet<>();
    for (Record child : record.records) {
      if (depth == 1) {
        names.add(child.name);
      } else {
        names.addAll(extractUniqueNames(child, depth - 1));
      }
    }
    return names;
  }

  /** The record at the path of names from the root, or null. */
  public Record findForPath(String... names) {
    Record record = root;
    for (String name : names) {
      Record found = null;
      for (Record child : record.records) {
        if (child.name.equals(name)) {
          found = child;
        }
      }
      if (found == null) {
        return null;
      }
      record = found;
    }
    return record;
  }

  public static final class Record {
    private final String name;
    private final List<Record> records = new ArrayList<>();

    Record(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public StepParser.Result getParsed() {
      return StepParser.parse(name);
    }

    public List<Record> getRecords() {
      return records;
    }

    /** The lines under this record. */
    public List<StepParser.Result> getItems() {
      List<StepParser.Result> items = new ArrayList<>();
      for (Record record : records) {
        items.add(record.getParsed());
      }
      return items;
    }
  }
}
