package be.re.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import org.junit.Assert;
import org.junit.Test;

public class Formexv3StreamWriterTest
 {
  @Test public void roundTrip() throws IOException
   {
    ByteArrayOutputStream                          out = new ByteArrayOutputStream();
    String                                         text = "A\u03b1\u0430\u0431\u00e9\n\u03b2 \u00e0";
    Writer                                         writer = new Formexv3StreamWriter(out);
    StringBuilder                                  result = new StringBuilder();
    Formexv3StreamReader                           reader;
    int                                            c;

    writer.write(text);
    writer.close();
    Assert.assertArrayEquals(new byte[]{'A', (byte) 0xe1, 0x1b, '-', 'L', (byte) 0xd0,
     (byte) 0xd1, (byte) 0x8e, (byte) 0xe9, '\n', 0x1b, '-', 'F', (byte) 0xe2, ' ',
     (byte) 0x8e, (byte) 0xe0}, out.toByteArray());
    reader = new Formexv3StreamReader(new ByteArrayInputStream(out.toByteArray()));
    while((c = reader.read()) != -1)
     result.append((char) c);
    Assert.assertEquals(text, result.toString());
   }

  @Test public void unmappableRefused() throws IOException
   {
    Writer                                         writer = new Formexv3StreamWriter(new ByteArrayOutputStream());

    writer.write("ab\nc");
    try
     {
      writer.write('\u4e2d');
      Assert.fail();
     }
    catch(IOException exc)
     {
      Assert.assertTrue(exc.getMessage(), exc.getMessage().contains("line 2, position 2"));
     }
   }
 }
