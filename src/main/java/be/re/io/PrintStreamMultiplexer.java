package be.re.io;

import be.re.util.ThreadGroupResource;
import be.re.util.ThreadGroupResourceManager;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Multiplexes a print stream. Used to discriminate between different thread
 * groups writing to the same output stream.
 */
public class PrintStreamMultiplexer extends PrintStream
 implements ThreadGroupResource
 {
  /**
   * Used for thread groups without their own stream. When null, their output is dropped.
   */
  private PrintStream                              backup           = null;
  private ThreadGroupResourceManager               streams          = new ThreadGroupResourceManager();

  /**
   * The standard PrintStreamMultiplexer. The backup PrintStream is initialized
   * to null.
   */
  public PrintStreamMultiplexer()
   {

    this(null);
   }

  /**
   * Implements an instance of PrintStreamMultiplexer with a backup PrintStream.
   * The backup stream is used when a thread group writes to this stream, but
   * no PrintStream was associated with it.
   * @param backup PrintStream to use for this PrintStreamMultiplexer.
   */
  public PrintStreamMultiplexer(PrintStream backup)
   {

    // The superclass gets a sink that discards bytes. The overridden methods bypass it and go to
    // the per-group or backup stream.
    super(new DevNullOutputStream());
    this.backup = backup;
   }

  public boolean checkError()
   {
    PrintStream stream;

    if((stream = getStream()) != null)
     return stream.checkError();
    // With no target stream there is no error to report.
    return false;
   }

  public void close()
   {
    PrintStream                                    stream;

    // This may close the backup. That affects every group without its own stream.
    stream = getStream();
    if(stream != null)
     stream.close();
   }

  /**
   * @param group ThreadGroup to which it is associated.
   * @return the PrintStream to which the entire thread group writes.
   */
  public Object get(ThreadGroup group)
   {

    // Returns only the stream set for that group, never the backup.
    return streams.get(group);
   }

  /**
   * Looked up on every call, so the thread group at call time decides the target. A group's own
   * stream wins over the backup.
   */
  private PrintStream getStream()
   {
    PrintStream                                    stream;

    stream = (PrintStream) streams.get(Thread.currentThread().getThreadGroup());
    if(stream != null)
     return stream;
    return backup;
   }

  public void flush()
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.flush();
   }

  public void print(boolean b)
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.print(b);
   }

  public void print(char c)
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.print(c);
   }

  public void print(int i)
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.print(i);
   }

  public void print(long l)
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.print(l);
   }

  public void print(float f)
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.print(f);
   }

  public void print(double d)
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.print(d);
   }

  public void print(char s[])
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.print(s);
   }

  public void print(String s)
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.print(s);
   }

  public void print(Object obj)
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.print(obj);
   }

  public void println()
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.println();
   }

  public void println(boolean b)
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.println(b);
   }

  public void println(char c)
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.println(c);
   }

  public void println(int i)
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.println(i);
   }

  public void println(long l)
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.println(l);
   }

  public void println(float f)
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.println(f);
   }

  public void println(double d)
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.println(d);
   }

  public void println(char s[])
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.println(s);
   }

  public void println(String s)
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.println(s);
   }

  public void println(Object obj)
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.println(obj);
   }

  /**
   * Specifies the stream that the thread group is writing to.
   * @param group thread group to use.
   * @param stream PrintStream to use with the thread group.
   * @return the value returned by the resource manager.
   */
  public Object set(ThreadGroup group, Object stream)
   {

    // Changing a group's stream takes effect on its next call, because nothing is cached here.
    return streams.set(group, stream);
   }

  public void write(int b)
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.write(b);
   }

  public void write(byte b[]) throws IOException
   {
    PrintStream                                    stream;

    stream = getStream();
    if(stream != null)
     stream.write(b);
   }

  public void write(byte b[], int off, int len)
   {
    PrintStream stream;

    stream = getStream();
    if(stream != null)
     stream.write(b, off, len);
   }
 }
