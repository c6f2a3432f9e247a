/*
 * Pairs the inner classes of an old class version with those of the new version and turns the
 * outcome into rename rules. matchInnerClasses works on copies of both lists: matchPerfectly pairs
 * classes whose name and groupKey match exactly one counterpart and derives a lambda index offset,
 * and, unless every old class paired and the counts agree, matchByScore pairs the rest greedily by
 * scorePair's weighted score. Pairs are removed from the copies as they form, so the leftovers are
 * the removed and added classes: unpaired old classes become reloadable, renamed pairs get a
 * new-to-old rule, and unpaired new classes get a fresh versioned name under the mapped outer
 * class.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reload.runtime.config.RebelAgentConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Matches renamed inner classes in new version of class.
 */
public class InnerClassMatcher {
  private static final Logger logger = LoggerFactory.getLogger(InnerClassMatcher.class);
  /**
   * Read once when the class is initialized, so later configuration changes do not affect tracing
   * here.
   */
  private static final boolean traceEnabled = RebelAgentConfiguration.traceInnerClasses();

  public static void matchInnerClasses(List<ClassInfo> oldInnerClasses, List<ClassInfo> newInnerClasses,
      ReloadContext context, String outerClassName) {
    RenameRegistry renames = context.getRenameRegistry();

    if (traceEnabled) {
      logger.debug("matching anon inner classes for {} with inner classes {} -> {}", outerClassName, oldInnerClasses.size(), newInnerClasses.size());
    }

    // first, we try to match up with same name
    List<ClassInfo> oldClasses = new ArrayList<>(oldInnerClasses);
    List<ClassInfo> newClasses = new ArrayList<>(newInnerClasses);
    List<MatchPair> matchedClasses = new ArrayList<>();

    // The returned offset shifts old lambda index numbers when scorePair compares versions.
    int lambdaDelta = matchPerfectly(oldClasses, newClasses, matchedClasses);

    if (traceEnabled) {
      logger.debug("matched perfectly {}", matchedClasses.size());
    }

    // match classes with other properties
    if (oldInnerClasses.size() != newInnerClasses.size() || matchedClasses.size() != oldInnerClasses.size()) {
      // matching some non-unique classes
      matchByScore(oldClasses, newClasses, matchedClasses, lambdaDelta);
    }

    if (traceEnabled) {
      logger.debug("matched inner classes {}, removed {} and added {}", matchedClasses.size(), oldClasses.size(), newClasses.size());
    }

    // Old classes still unpaired are marked reloadable, which makes later matching skip them, and
    // any registered descriptor is flagged linked.
    for (ClassInfo oldClass : oldClasses) {
      oldClass.reloadable = true;
      if (traceEnabled) {
        logger.debug("removed anon inner class " + oldClass.internalName);
      }
      ClassDescriptor classId = context.getClassRegistry().findClassId(oldClass.internalName);
      if (classId != null) {
        logger.debug("removing classId for {}", classId.name);
        classId.linked = true;
      }
    }

    for (MatchPair matchedPair : matchedClasses) {
      if (!matchedPair.target.internalName.equals(matchedPair.source.internalName)) {
        if (traceEnabled) {
          logger.debug("adding renaming rule {} -> {}", matchedPair.target.internalName, matchedPair.source.internalName);
        }
        // Adds a rule from the new internal name to the old one.
        renames.addRenameRule(matchedPair.target.internalName, matchedPair.source.internalName);
      } else {
        // if old outer class was mapped, and thus also inner class, then find actual old name
        String mappedOldName = renames.mapClassName(outerClassName);
        if (!mappedOldName.equals(outerClassName)) {
          renames.mapBackName(matchedPair.target.internalName);
        }
      }
    }

    for (ClassInfo newClass : newClasses) {
      String newClassName = newClass.internalName;
      String newOuterClassName = renames.mapClassName(outerClassName);
      // For outer a/B mapped to itself, next version 3 and groupKey K, a plain class becomes
      // a/B$3K and a lambda class a/B$$Lambda$3K.
      String lambdaSuffix = LambdaBytecodeUtils.isLambdaName(newClassName) ? "$$Lambda" : "";
      String renamed = String.format("%s$%d%s", newOuterClassName + lambdaSuffix, renames.nextVersion(newOuterClassName),
          newClass.groupKey);
      if (traceEnabled) {
        logger.debug("adding renaming rule for new anon class {} -> {}", newClassName, renamed);
      }
      renames.addRenameRule(newClassName, renamed);
    }
  }

  /**
   * Try to match all classes with the same name perfectly.
   *
   * @param oldClasses source
   * @param newClasses target
   * @param matchedClasses list to collect matched pairs in
   * @return found lambda delta
   */
  private static int matchPerfectly(List<ClassInfo> oldClasses, List<ClassInfo> newClasses, List<MatchPair> matchedClasses) {
    // With either side empty no pair is possible and the offset is 0.
    if (oldClasses.isEmpty() || newClasses.isEmpty()) {
      return 0;
    }

    // Unseen deltas read as 0, so a tally can add 1 without a null check.
    Map<Integer, Integer> lambdaDeltas = new HashMap<Integer, Integer>() {
      @Override
      public Integer get(Object key) {
        Integer value = super.get(key);
        return value != null ? value : 0;
      }
    };

    // init max score
    int maxCount = 0;
    int mostCommon = 0;
    int negatives = 0;
    int positives = 0;

    for (Iterator<ClassInfo> i = oldClasses.iterator(); i.hasNext();) {
      ClassInfo oldClass = i.next();
      // Reloadable old classes stay in the list unpaired.
      if (oldClass.reloadable) {
        continue;
      }

      // find matching name
      ClassInfo matchingNewClass = null;
      ClassIterator:
      for (ClassInfo newClass : newClasses) {
        // A second new class with the same name and groupKey cancels the candidate, so only unique
        // counterparts pair here.
        if (oldClass.name.equals(newClass.name) && oldClass.groupKey.equals(newClass.groupKey)) {
          if (matchingNewClass == null) {
            matchingNewClass = newClass;
          } else {
            matchingNewClass = null;
            break ClassIterator;
          }
        }
      }
      // if name matches then we have our class
      if (matchingNewClass != null) {
        i.remove();
        newClasses.remove(matchingNewClass);
        matchedClasses.add(new MatchPair(oldClass, matchingNewClass));

        int oldIndex = LambdaBytecodeUtils.getLambdaIndex(oldClass.superName);
        int newIndex = LambdaBytecodeUtils.getLambdaIndex(matchingNewClass.superName);
        // Old lambda index 5 and new index 3 give a delta of 2.
        int delta = oldIndex - newIndex;
        int count = lambdaDeltas.get(delta) + 1;
        lambdaDeltas.put(delta, count);
        if (delta < 0) {
          negatives++;
        } else if (delta > 0) {
          positives++;
        }

        // The strict comparison keeps the first delta to reach a count when counts tie.
        if (delta != 0 && count > maxCount) {
          maxCount = count;
          mostCommon = delta;
        }
      }
    }

    // Deltas 2, 2, -1 return 2; deltas 2, -1, -3 each occur once, so the majority sign gives -1;
    // equal negatives and positives give 0.
    if (mostCommon != 0 && maxCount > 1) {
      return mostCommon;
    }

    if (negatives > positives) {
      return -1;
    } else if (negatives == positives) {
      return 0;
    } else {
      return 1;
    }
  }

  /**
   * Score all possible variants defined by non-reloadable classes and assign it in order of highest score to lowest.
   */
  private static void matchByScore(List<ClassInfo> oldClasses, List<ClassInfo> newClasses,
      List<MatchPair> matchedClasses, int lambdaDelta) {
    if (oldClasses.isEmpty() || newClasses.isEmpty()) {
      return;
    }

    // calculate array of matches for each non-reloadable class
    List<ScoredMatch> matches = new ArrayList<>(oldClasses.size() * newClasses.size());
    for (ClassInfo oldClass : oldClasses) {
      if (!oldClass.reloadable) {
        for (ClassInfo newClass : newClasses) {
          ScoredMatch match = scorePair(oldClass, newClass, lambdaDelta);
          if (match != null) {
            matches.add(match);
          }
        }
      }
    }

    // Highest score first; the sort is stable, so equal scores keep old-then-new list order.
    Collections.sort(matches);

    // set of matched classes, so they wont get matched twice
    Set<ClassInfo> matched = new HashSet<>(oldClasses.size() + newClasses.size());

    for (ScoredMatch match : matches) {
      // Greedy: a pair is taken only if neither class was already used by a higher-scoring pair.
      if (matched.contains(match.source) || matched.contains(match.target)) {
        continue; // skip already matched classes
      }
      matchedClasses.add(match);
      matched.add(match.source);
      matched.add(match.target);

      // remove the classes so old and new will only contain not matched classes
      oldClasses.remove(match.source);
      newClasses.remove(match.target);
    }
  }

  private static ScoredMatch scorePair(ClassInfo oldClass, ClassInfo newClass, int lambdaDelta) {
    // Each bonus below is a smaller power of two and the version term adds at most 1<<14, so each
    // criterion outweighs the most that all later ones can add.
    int score = 1 << 18;

    // common name prefix
    if (!oldClass.groupKey.equals(newClass.groupKey)) {
      // Classes with a different groupKey or descriptor are never paired.
      return null;
    }

    if (!oldClass.descriptor.equals(newClass.descriptor)) {
      return null;
    }

    // common outer class
    if (oldClass.getOuterName().equals(newClass.getOuterName())) {
      score += 1 << 17;
    }

    // same inner classes count
    if (oldClass.innerClassNames != null && newClass.innerClassNames != null) {
      int oldInners = oldClass.innerClassNames.size();
      int newInners = newClass.innerClassNames.size();
      if (oldInners == newInners) {
        score += 1 << 16;
      }
    }

    // same constructor descriptors
    if (oldClass.constructorDescriptors != null
        && oldClass.constructorDescriptors.equals(newClass.constructorDescriptors)) {
      score += 1 << 15;
    }

    // version number
    try {
      // Old suffix $5 with lambdaDelta 2 against new suffix $4 gives |3 - 4| = 1 and adds 16383; a
      // superName without a numeric suffix skips this term.
      int oldVersion = Integer.parseInt(StringUtils.substringAfterLast(oldClass.superName, "$"));
      int oldVersionFixed = oldVersion - lambdaDelta;
      int newVersion = Integer.parseInt(StringUtils.substringAfterLast(newClass.superName, "$"));
      int versionDifference = Math.abs(oldVersionFixed - newVersion);
      score += (1 << 14) - versionDifference;
    } catch (NumberFormatException e) {
      // version number not present
      // will not add for score
    }

    // Starting from 1<<18, the score falls below 1<<16 only when the version difference exceeds
    // 212992 plus the bonuses earned.
    if (score < 1 << 16) {
      return null;
    }

    return new ScoredMatch(oldClass, newClass, score);
  }

  static class MatchPair {
    final ClassInfo source;
    final ClassInfo target;

    public MatchPair(ClassInfo source, ClassInfo target) {
      this.source = source;
      this.target = target;
    }
  }

  final static class ScoredMatch extends MatchPair implements Comparable<Object> {
    private int score;

    public ScoredMatch(ClassInfo source, ClassInfo target, int score) {
      super(source, target);
      this.score = score;
    }

    /**
     * Returns 1 when this score is lower, so sorting puts the highest score first.
     */
    public final int compareTo(Object o) {
      ScoredMatch other = (ScoredMatch) o;

      if (score < other.score) {
        return 1;
      }
      if (this.score == other.score) {
        return 0;
      }
      return -1;
    }
  }
}
