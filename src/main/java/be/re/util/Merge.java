/*
 * Compares two versions against a common original by diffing the original with each version, then
 * diffing those two change lists with each other, and labelling each resulting entry as coming
 * from version 1, version 2 or both. Conflicts are found by scanning that labelled list for
 * neighbouring contributions from different versions, widening each to the surrounding run of
 * same-version contributions, and joining ranges that touch. Change and Conflict are plain mutable
 * holders, and Conflict bounds are inclusive indices into the change array.
 */
package be.re.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Merge algorithm to find conflicts in two variations of an object.
 */
public class Merge {

  /**
   * Codes are compared with ==, so each must stay distinct; only the V1 and V2 inserts and deletes
   * count as contributions.
   */
  public static int DELETE_BOTH = 0;
  public static int DELETE_V1 = 1;
  public static int DELETE_V2 = 2;
  public static int INSERT_BOTH = 3;
  public static int INSERT_V1 = 4;
  public static int INSERT_V2 = 5;
  public static int UNCHANGED_BOTH = 6;
  public static int UNCHANGED_V1 = 7;
  public static int UNCHANGED_V2 = 8;

  /**
   * Example: for [U, I1, D1, I2, U] the conflict point is 2, giving 2 to 3. From moves to 1
   * because I1 and D1 are both version 1, and to stays at 3 because U is not a contribution.
   */
  private static Conflict createConflict(Change[] changes, int from, int to) {
    Conflict result = new Conflict(from, to);
    while (result.from > 0 && sameContributionVersion(changes[result.from], changes[result.from - 1])) result.from--;
    while (result.to < changes.length - 1 && sameContributionVersion(changes[result.to], changes[result.to + 1])) result.to++;
    return result;
  }

  /**
   * Finds the conflicts in an array of changes.
   */
  public static Conflict[] getConflicts(Change[] changes) {
    java.util.List result = new ArrayList();
    // A range that overlaps or touches the previous one extends it, so [1,3] followed by [4,5]
    // becomes [1,5]; later points inside an already widened run fold in the same way.
    for (int i = getNextConflictPoint(changes, 0); i != -1; i = getNextConflictPoint(changes, i + 1)) {
      Conflict conflict = createConflict(changes, i, i + 1);
      if (result.size() > 0) {
        Conflict lastConflict = (Conflict)result.get(result.size() - 1);
        if (conflict.from <= lastConflict.to + 1) {
          lastConflict.to = conflict.to;
        }
        else {
          result.add(conflict);
        }
      }
      else {
        result.add(conflict);
      }
    }
    return (Conflict[])result.toArray(new Conflict[0]);
  }

  private static int getNextConflictPoint(Change[] changes, int start) {
    // Stops one short of the end because each step reads the pair at i and i + 1, so fewer than
    // two changes always gives -1.
    for (int i = start; i < changes.length - 1; i++) {
      if (
        isContribution(changes[i]) &&
        isContribution(changes[i + 1]) &&
        !sameContributionVersion(changes[i], changes[i + 1])
      ) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Indicates if an array of changes contains conflicts.
   */
  public static boolean hasConflicts(Change[] changes) {
    return getNextConflictPoint(changes, 0) != -1;
  }

  private static boolean isContribution(Change change) {
    return
      change.operation == DELETE_V1 ||
      change.operation == INSERT_V1 ||
      change.operation == DELETE_V2 ||
      change.operation == INSERT_V2;
  }

  private static boolean isV1Operation(Change change) {
    return change.operation == DELETE_V1 || change.operation == INSERT_V1 || change.operation == UNCHANGED_V1;
  }

  private static boolean isV2Operation(Change change) {
    return change.operation == DELETE_V2 || change.operation == INSERT_V2 || change.operation == UNCHANGED_V2;
  }

  /**
   * Merges three object arrays, by finding the changes in both variations
   * without creating a merged object.<br><br>
   *
   * Changes in version 1 are represented as {DELETE_V1, deletedObject} or
   * {INSERT_V1, insertedObject}.<br><br>
   *
   * Changes in version 2 are represented as {DELETE_V2, deletedObject} or
   * {INSERT_V2, insertedObject}.<br><br>
   *
   * Changes in both versions are represented as {DELETE_BOTH, deletedObject}
   * or {INSERT_BOTH, insertedObject}.<br><br>
   *
   * Unchanged objects are represented as {UNCHANGED_BOTH, unchangedObject},
   * {UNCHANGED_V1, unchangedObject} or {UNCHANGED_V2, unchangedObject}.
   *
   * @param original The original.
   * @param version1 Version 1.
   * @param version2 Version 2.
   * @return The changes in version 1 and 2.
   */
  public static Change[] merge(Object[] original, Object[] version1, Object[] version2) {
    // The outer diff picks the side: an outer insert becomes a V2 code, an outer unchanged a BOTH
    // code, and any other outer operation a V1 code. The inner change's operation then chooses
    // delete, insert or unchanged, and its subject is kept; for example, an outer unchanged with
    // an inner delete gives DELETE_BOTH.
    Diff.Change[] diffs = Diff.diff(Diff.diff(original, version1), Diff.diff(original, version2));
    Change[] result = new Change[diffs.length];
    // Inner diff operations: Diff.DELETE is a deletion, Diff.INSERT an insertion, anything else unchanged.
    for (int i = 0; i < diffs.length; i++) {
      result[i] =
        new Change(
          diffs[i].operation == Diff.INSERT
            ? (((Diff.Change)diffs[i].subject).operation == Diff.DELETE
              ? DELETE_V2
              : (((Diff.Change)diffs[i].subject).operation == Diff.INSERT ? INSERT_V2 : UNCHANGED_V2))
            : (diffs[i].operation == Diff.UNCHANGED
              ? (((Diff.Change)diffs[i].subject).operation == Diff.DELETE
                ? DELETE_BOTH
                : (((Diff.Change)diffs[i].subject).operation == Diff.INSERT ? INSERT_BOTH : UNCHANGED_BOTH))
              : (((Diff.Change)diffs[i].subject).operation == Diff.DELETE
                ? DELETE_V1
                : (((Diff.Change)diffs[i].subject).operation == Diff.INSERT ? INSERT_V1 : UNCHANGED_V1))),
          ((Diff.Change)diffs[i].subject).subject
        );
    }
    return result;
  }

  public static Change[] merge(Reader original, Reader version1, Reader version2) throws IOException {
    return merge(read(original), read(version1), read(version2));
  }

  /**
   * Splits the input into lines without their terminators; an empty reader gives an empty array,
   * and the reader is left open.
   */
  private static Object[] read(Reader in) throws IOException {
    java.util.List result = new ArrayList();
    BufferedReader reader = new BufferedReader(in);
    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
      result.add(line);
    }
    return result.toArray(new Object[0]);
  }

  /**
   * Both changes must be contributions, so an unchanged or BOTH entry never joins a run.
   */
  private static boolean sameContributionVersion(Change change1, Change change2) {
    return
      isContribution(change1) &&
      isContribution(change2) &&
      ((isV1Operation(change1) && isV1Operation(change2)) || (isV2Operation(change1) && isV2Operation(change2)));
  }

  public static class Change {

    public int operation;
    public Object subject;

    private Change(int operation, Object subject) {
      this.operation = operation;
      this.subject = subject;
    }

    /**
     * Equality and hashCode both rest on operation and subject, so equal changes hash alike.
     */
    public boolean equals(Object object) {
      return
        object instanceof Change &&
        operation == ((Change)object).operation &&
        subject.equals(((Change)object).subject);
    }

    public int hashCode() {
      return subject.hashCode() + operation;
    }

    /**
     * Prints a short code and the subject, for example I1|text for an insertion in version 1.
     */
    public String toString() {
      return
        (operation == DELETE_BOTH
          ? "D"
          : (operation == INSERT_BOTH
            ? "I"
            : (operation == UNCHANGED_BOTH
              ? "U"
              : (operation == DELETE_V1
                ? "D1"
                : (operation == INSERT_V1
                  ? "I1"
                  : (operation == UNCHANGED_V1
                    ? "U1"
                    : (operation == DELETE_V2 ? "D2" : (operation == INSERT_V2 ? "I2" : "U2")))))))) + "|" + subject.toString();
    }
  }

  public static class Conflict {

    public int from;
    public int to;

    private Conflict(int from, int to) {
      this.from = from;
      this.to = to;
    }
  }
}
