package be.re.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A sequence diff based on a longest common subsequence, with elements compared by equals.
 */
public class Diff
 {
  public static final int      DELETE = 0;
  public static final int      INSERT = 1;
  public static final int      UNCHANGED = 2;

  /**
   * The changes that turn a into b, in sequence order. Where both sequences differ the deletions
   * come before the insertions.
   */
  @SuppressWarnings("unchecked")
  public static <T> Change<T>[] diff(T[] a, T[] b)
   {
    int          i;
    int          j;
    int[][]      lcs;
    List         result = new ArrayList();

    // lcs[i][j] is the length of the longest common subsequence of a[i..] and b[j..].
    lcs = new int[a.length + 1][b.length + 1];
    for(i = a.length - 1; i >= 0; i--)
     for(j = b.length - 1; j >= 0; j--)
      lcs[i][j] = equal(a[i], b[j]) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
    i = 0;
    j = 0;
    while(i < a.length || j < b.length)
     if(i < a.length && j < b.length && equal(a[i], b[j]))
      {
       result.add(new Change<T>(UNCHANGED, a[i++]));
       j++;
      }
     else if(j == b.length || (i < a.length && lcs[i + 1][j] >= lcs[i][j + 1]))
      result.add(new Change<T>(DELETE, a[i++]));
     else
      result.add(new Change<T>(INSERT, b[j++]));
    return (Change<T>[]) result.toArray(new Change[0]);
   }

  /**
   * A line diff of two texts.
   */
  public static Change[] diff(Reader a, Reader b) throws IOException
   {
    return diff(readLines(a), readLines(b));
   }

  private static boolean equal(Object o1, Object o2)
   {
    return o1 == null ? o2 == null : o1.equals(o2);
   }

  private static String[] readLines(Reader in) throws IOException
   {
    BufferedReader     reader = new BufferedReader(in);
    List<String>       result = new ArrayList<String>();

    for(String line = reader.readLine(); line != null; line = reader.readLine())
     result.add(line);
    return result.toArray(new String[0]);
   }

  /**
   * An element of one of the sequences with what happened to it: DELETE (only in the first),
   * INSERT (only in the second) or UNCHANGED.
   */
  public static class Change<T>
   {
    public int   operation;
    public T     subject;

    public Change(int operation, T subject)
     {
      this.operation = operation;
      this.subject = subject;
     }

    public boolean equals(Object object)
     {
      return
       object instanceof Change && operation == ((Change) object).operation &&
        equal(subject, ((Change) object).subject);
     }

    public int hashCode()
     {
      return (subject != null ? subject.hashCode() : 0) + operation;
     }

    /**
     * "D|", "I|" or "U|" followed by the subject.
     */
    public String toString()
     {
      return (operation == DELETE ? "D|" : operation == INSERT ? "I|" : "U|") + subject;
     }
   }
 }
