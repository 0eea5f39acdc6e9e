package be.re.io;

import be.re.util.ThreadGroupResource;
import be.re.util.ThreadGroupResourceManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Multiplexes output streams. Each thread group writes to the stream that is
 * associated with it.
 */
public class OutputStreamMultiplexer extends OutputStream
 implements ThreadGroupResource
 {
  /**
   * Streams keyed by thread group. The calling thread's group picks the target on every call.
   */
  private ThreadGroupResourceManager               streams          = new ThreadGroupResourceManager();

  public void close() throws IOException
   {
    OutputStream                                   stream;

    // Closes only the calling group's stream. Other groups' streams stay open.
    stream = (OutputStream) streams.get(Thread.currentThread().getThreadGroup());
    if(stream != null)
     stream.close();
   }

  /**
   * Returns the OutputStream to which the entire thread group writes.
   */
  public Object get(ThreadGroup group)
   {

    // Returns only the stream set for that group.
    return streams.get(group);
   }

  public void flush() throws IOException
   {
    OutputStream                                   stream;

    stream = (OutputStream) streams.get(Thread.currentThread().getThreadGroup());
    if(stream != null)
     stream.flush();
   }

  public void write(int b) throws IOException
   {
    OutputStream                                   stream;

    stream = (OutputStream) streams.get(Thread.currentThread().getThreadGroup());
    // A group with no stream has its bytes discarded without error.
    if(stream != null)
     stream.write(b);
   }

  /**
   * Specifies the stream that the thread group is writing to.
   * @param group thread group to which it is associated.
   * @param stream The OutputStream implementation for this thread group.
   * @return the value returned by the resource manager.
   */
  public Object set(ThreadGroup group, Object stream)
   {

    return streams.set(group, stream);
   }

  public void write(byte b[]) throws IOException
   {
    OutputStream                                   stream;

    stream = (OutputStream) streams.get(Thread.currentThread().getThreadGroup());
    if(stream != null)
     stream.write(b);
   }

  public void write(byte b[], int off, int len) throws IOException
   {
    OutputStream                                   stream;

    stream = (OutputStream) streams.get(Thread.currentThread().getThreadGroup());
    if(stream != null)
     stream.write(b, off, len);
   }
 }
