package be.re.io;

import be.re.util.NoExitSecurityManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import org.junit.Assert;
import org.junit.Test;

public class StreamsTest
 {
  private static String readAll(InputStream in) throws IOException
   {
    ByteArrayOutputStream                          out = new ByteArrayOutputStream();
    int                                            c;

    while((c = in.read()) != -1)
     out.write(c);
    return out.toString("ISO-8859-1");
   }

  @Test public void arrays() throws IOException
   {
    final boolean[]                                closed = new boolean[1];
    InputStream                                    second = new ByteArrayInputStream("cd".getBytes())
     {
      public void close()
       {
        closed[0] = true;
       }
     };
    InputStream                                    in;
    ReaderCounter                                  reader;
    char[]                                         buffer = new char[10];

    in = new InputStreamArray(new InputStream[]{new ByteArrayInputStream("ab".getBytes()),
     new ByteArrayInputStream(new byte[0]), second});
    Assert.assertEquals("abcd", readAll(in));
    in.close();
    Assert.assertTrue(closed[0]);
    reader = new ReaderCounter(new ReaderArray(new Reader[]{new StringReader("x"),
     new StringReader("yz")}));
    Assert.assertEquals(1, reader.read(buffer, 0, 10));
    Assert.assertEquals(2, reader.read(buffer, 1, 9));
    Assert.assertEquals(-1, reader.read());
    Assert.assertEquals("xyz", new String(buffer, 0, 3));
    Assert.assertEquals(3, reader.getCount());
   }

  @Test public void monitorAndCounter() throws IOException
   {
    ByteArrayOutputStream                          monitor = new ByteArrayOutputStream();
    OutputStreamCounter                            counter = new OutputStreamCounter(monitor);
    OutputStreamCounter                            sink = new OutputStreamCounter();

    Assert.assertEquals("hello", readAll(new InputStreamMonitor(
     new ByteArrayInputStream("hello".getBytes()), counter)));
    Assert.assertEquals("hello", monitor.toString());
    Assert.assertEquals(5, counter.getCount());
    sink.write(new byte[7], 2, 4);
    sink.write(1);
    Assert.assertEquals(5, sink.getCount());
   }

  @Test public void markReset() throws IOException
   {
    MarkInputStream                                in = new MarkInputStream(
     new ByteArrayInputStream("abcdef".getBytes()));
    byte[]                                         b = new byte[2];

    Assert.assertEquals('a', in.read());
    in.mark(10);
    Assert.assertEquals(2, in.read(b));
    in.reset();
    Assert.assertEquals('b', in.read());
    // A second mark after a reset starts at the current position.
    in.mark(10);
    Assert.assertEquals("cdef", readAll(in));
    in.reset();
    Assert.assertEquals("cdef", readAll(in));
    // Skipping at the end skips nothing.
    Assert.assertEquals(0, in.skip(5));
    in = new MarkInputStream(new ByteArrayInputStream("abcdef".getBytes()));
    in.mark(10);
    Assert.assertEquals(4, in.read(new byte[4]));
    in.reset();
    // A new mark smaller than the bytes still buffered keeps them all.
    in.mark(2);
    Assert.assertEquals("abcdef", readAll(in));
    // A count past the int range skips what is left.
    Assert.assertEquals(3, new MarkInputStream(new ByteArrayInputStream("abc".getBytes())).skip(Long.MAX_VALUE));
   }

  @Test public void noExitSecurityManager()
   {
    // Only exit is refused, so the manager may be replaced or removed.
    new NoExitSecurityManager().checkPermission(new RuntimePermission("setSecurityManager"));
   }

  @Test public void onException() throws IOException
   {
    final Throwable[]                              handled = new Throwable[1];
    OutputStream                                   out;

    out = new OnExceptionOutputStream(new OutputStream()
     {
      public void write(int b) throws IOException
       {
        throw new IOException("disk full");
       }
     }, new OnException()
     {
      public void handle(Throwable exc)
       {
        handled[0] = exc;
       }
     });
    try
     {
      out.write(1);
      Assert.fail();
     }
    catch(IOException exc)
     {
      Assert.assertSame(exc, handled[0]);
     }
   }

  @Test public void pagedByteArray() throws IOException
   {
    PagedByteArray                                 array = new PagedByteArray(4, 2);
    byte[]                                         data = "0123456789abcdefghij".getBytes();

    array.append(data, 0, data.length);
    array.setBytes(9, "XYZ".getBytes(), 0, 3);
    Assert.assertEquals(20, array.getLength());
    Assert.assertEquals("012345678XYZcdefghij", new String(array.getBytes(0, 20)));
    Assert.assertEquals("8XYZc", new String(array.getBytes(8, 5)));
    array.close();
   }
 }
