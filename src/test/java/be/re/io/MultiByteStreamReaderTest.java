package be.re.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import org.junit.Assert;
import org.junit.Test;

public class MultiByteStreamReaderTest
 {
  private static String read(Reader reader) throws IOException
   {
    StringBuilder                                  result = new StringBuilder();
    int                                            c;

    while((c = reader.read()) != -1)
     result.append((char) c);
    reader.close();
    return result.toString();
   }

  private static ByteArrayInputStream bytes(int[] b)
   {
    byte[]                                         result = new byte[b.length];

    for(int i = 0; i < b.length; i++)
     result[i] = (byte) b[i];
    return new ByteArrayInputStream(result);
   }

  /**
   * "bc" is one character, a lone "b" falls back with push-back, "#" shifts
   * to set B for one character.
   */
  @Test public void tableWithPrefixAndShift() throws IOException
   {
    String                                         table =
     "# test\nA 61 61\nA 62 62\nA 6263 58\nA 0A 0A\n\nA 23 2A B  # shift\nB 61 3B1 A\n";
    Reader                                         reader;

    Assert.assertEquals("aXbb\n*\u03b1a", read(new MultiByteStreamReader(
     new ByteArrayInputStream("abcbb\n#aa".getBytes("ISO-8859-1")),
     new ByteArrayInputStream(table.getBytes("ISO-8859-1")))));
    // The input ends inside "bc": the end of stream is not pushed back as a byte.
    Assert.assertEquals("ab", read(new MultiByteStreamReader(new ByteArrayInputStream(
     "ab".getBytes("ISO-8859-1")), new ByteArrayInputStream(table.getBytes("ISO-8859-1")))));
    // A count past the int range skips what is left.
    reader = new MultiByteStreamReader(new ByteArrayInputStream("abcbb\n#aa".getBytes("ISO-8859-1")),
     new ByteArrayInputStream(table.getBytes("ISO-8859-1")));
    Assert.assertEquals(8, reader.skip(Long.MAX_VALUE));
    Assert.assertEquals(-1, reader.read());
   }

  @Test public void fixedTables() throws IOException
   {
    // A diacritic before its letter.
    Assert.assertEquals("caf\u00e9 \u00df", read(new Formexv2StreamReader(
     bytes(new int[]{'c', 'a', 'f', 0xc2, 'e', ' ', 0xfb}))));
    // Greek G1, ESC - L to Cyrillic G1bis, G2 by 0x8E, ESC - F back to G1.
    Assert.assertEquals("A\u03b1\u0430\u00e9\u03b2", read(new Formexv3StreamReader(
     bytes(new int[]{'A', 0xe1, 0x1b, '-', 'L', 0xd0, 0x8e, 0xe9, 0x1b, '-', 'F', 0xe2}))));
    // A lone ESC falls back and stays in G1.
    Assert.assertEquals("\u001b\u03b1", read(new Formexv3StreamReader(bytes(new int[]{0x1b, 0xe1}))));
    Assert.assertEquals("\u00e9t\u00e9", read(new Europa3StreamReader(
     bytes(new int[]{0xe9, 't', 0xe9}))));
   }

  @Test public void unknownByteSequence() throws IOException
   {
    ByteArrayOutputStream                          warnings = new ByteArrayOutputStream();
    int[]                                          bad;

    try
     {
      read(new Formexv3StreamReader(bytes(new int[]{'a', '\n', 'b', 0xff, 'c'})));
      Assert.fail();
     }
    catch(IOException exc)
     {
      Assert.assertTrue(exc.getMessage(), exc.getMessage().contains("255 (ff) at line 2, position 2"));
     }
    Assert.assertEquals("a\nbc", read(new Formexv3StreamReader(
     bytes(new int[]{'a', '\n', 'b', 0xff, 'c'}), warnings)));
    Assert.assertTrue(warnings.toString().contains("at line 2, position 2"));
    // A long run of bytes the table does not accept is reported byte by byte.
    bad = new int[100002];
    Arrays.fill(bad, 0xff);
    bad[0] = 'a';
    bad[bad.length - 1] = 'b';
    Assert.assertEquals("ab", read(new Formexv3StreamReader(bytes(bad), new ByteArrayOutputStream())));
    // A diacritic without a letter after it.
    try
     {
      read(new Formexv2StreamReader(bytes(new int[]{0xc2, '1'})));
      Assert.fail();
     }
    catch(IOException exc)
     {
      Assert.assertTrue(exc.getMessage(), exc.getMessage().contains("line 1"));
     }
   }
 }
