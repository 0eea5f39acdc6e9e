/*
 * Checks Merge.merge on a common base and two versions, given either as readers of lines or as
 * arrays of objects, and the conflict detection over the resulting list of changes.
 */
package be.re.util;

import java.io.StringReader;
import org.junit.Assert;
import org.junit.Test;

public class MergeTest
 {
  @Test
  public void sameLineChangedInBothVersionsIsAConflict() throws Exception
   {
    Merge.Change[]     changes = Merge.merge(new StringReader("a\nb\nc\nd\n"),
                                  new StringReader("a\nB1\nc\nd\n"), new StringReader("a\nB2\nc\nd\ne\n"));
    // Both versions replace the second line with different text. The two insertions sit at
    // positions 2 and 3 of the change list, the same numbers as the bounds of the single conflict.
    Merge.Conflict[]   conflicts = Merge.getConflicts(changes);

    Assert.assertEquals("[U|a, D|b, I1|B1, I2|B2, U|c, U|d, I2|e]",
     java.util.Arrays.toString(changes));
    Assert.assertTrue(Merge.hasConflicts(changes));
    Assert.assertEquals(1, conflicts.length);
    Assert.assertEquals(2, conflicts[0].from);
    Assert.assertEquals(3, conflicts[0].to);
   }

  @Test
  public void changesInDifferentPlacesDoNotConflict()
   {
    // The first version changes only the first element and the second version only the last, so
    // their changes don't overlap.
    Merge.Change[]     changes = Merge.merge(new Object[] {"a", "b", "c"},
                                  new Object[] {"x", "b", "c"}, new Object[] {"a", "b", "y"});

    Assert.assertFalse(Merge.hasConflicts(changes));
    Assert.assertEquals("[D1|a, I1|x, U2|a, U|b, U1|c, D2|c, I2|y]", java.util.Arrays.toString(changes));
   }
 }
