package be.re.io;

import be.re.cache.BasicMedium;
import be.re.cache.Cache;
import be.re.cache.LRUCache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple byte array class with the capability of swapping parts to disk. The
 * data is kept in a temporary file that is deleted on exit. For LRU logic it
 * uses PagedByteArray.Medium with be.re.cache.LRUCache.
 */
public class PagedByteArray
 {
  private class Block
   {
    /**
     * Always a full blockSize array, even for a last block that is shorter in the file.
     */
    private byte[]     data  = new byte[blockSize];
    private boolean    dirty = false;
    /**
     * Block index, not byte offset.
     */
    private int        position;
   }

  public class Medium extends BasicMedium
   {
    private Medium()
     {
     }

    public boolean isDirtyMustWrite(Object value)
     {

      return ((Block) value).dirty;
     }

    public Object read(Object key)
     {
      long             offset;
      byte[]           bytes;
      Block            part;

      try
       {
        // Byte offset of the block. For example, block 3 with blockSize 1024 starts at 3072.
        offset = ((Integer) key).longValue() * blockSize;
        // The last block may be short. With a file length of 3500, block 3 reads 428 bytes and the
        // rest of data stays zero.
        bytes = new byte[(int) Math.min(blockSize, random.length() -
         offset)];
        part = new Block();
        part.position = ((Integer) key).intValue();
        random.seek(offset);
        random.readFully(bytes);
        System.arraycopy(bytes, 0, part.data, 0, bytes.length);
        return part;
       }
      catch(IOException exc)
       {
        throw new RuntimeException(exc);
       }
     }

    public void write(Object value)
     {
      Block          part;

      try
       {
        part = (Block) value;
        random.seek((long) part.position * blockSize);
        // if byte array is last one, it could be shorter
        random.write(part.data, 0, (int) Math.min(blockSize,
         getLength() - (long) part.position * blockSize));
        // Clean once on disk, so an unchanged block is not written again.
        part.dirty = false;
       }
      catch(IOException exc)
       {
        throw new RuntimeException(exc);
       }
     }
   }

  private int          blockSize;
  /**
   * Holds Blocks keyed by Integer block index. Capacity is the number of blocks kept in memory.
   */
  private Cache        cache = new LRUCache();
  private RandomAccessFile
                       random;
  private File         tmpFile;

 /**
  * Standard constructor.
  * @param blockSize size of of the pages that are swapped.
  * @param partCountInMemory the maximum number of pages that will be held in
  *          memory.
  */
  public PagedByteArray(int blockSize, int partCountInMemory)
   {

    super();
    this.blockSize = blockSize;
    try
     {
      tmpFile = Util.createTempFile("be.re.io", "paged_read_only");
      tmpFile.deleteOnExit();
      random = new RandomAccessFile(tmpFile, "rw");
     }
    catch(IOException exc)
     {
      throw new RuntimeException(exc);
     }
    cache.setCapacity(partCountInMemory);
    cache.setCacheToMedium(new Medium());
   }

 /**
  * Appends the specified bytes to the data in this entry.
  * @param b the byte array containing the data bytes
  * @param off offset to start reading byte from
  * @param len number of bytes to read from the buffer
  */
  public synchronized void append(byte b[], int off, int len)
   {
    long                                           length;

    try
     {
      // The file is grown first because setBytes rejects writes past getLength.
      length = random.length();
      random.setLength(length + len);
      setBytes(length, b, off, len);
     }
    catch(IOException exc)
     {
      throw new RuntimeException(exc);
     }
   }

 /**
  * Assembles different array parts into one array.
  * @param parts List with byte arrays.
  * @return the new array containing the concatenated array parts.
  */
  private static byte[] assembleParts(List parts)
   {
    long                                           length;
    byte[]                                         result;
    int                                            i,
                                                   pos;

    length = 0;
    for(i = 0; i < parts.size(); i++)
     length += ((byte[]) parts.get(i)).length;
    // The total length must fit in an int.
    result = new byte[(int) length];
    pos = 0;
    for(i = 0; i < parts.size(); i++)
     {
      System.arraycopy(parts.get(i), 0, result, pos, ((byte[]) parts.get(i)).length);
      pos += ((byte[]) parts.get(i)).length;
     }
    return result;
   }

 /**
  * Closes the open file and assure that the TMP file is deleted.
  */
  public void close()
   {

    // Close is idempotent because random is nulled in finally. The temporary file is deleted even
    // if closing fails.
    if(random != null)
     try
      {
       random.close();
      }
     catch(IOException exc)
      {
       throw new RuntimeException(exc);
      }
     finally
      {
       random = null;
       tmpFile.delete();
      }
   }

  protected void finalize() throws Throwable
   {

    close();
   }

 /**
  * Retrieves a range of bytes from this Entry.
  * @param off the start position
  * @param len number of bytes to read from buffer
  * @return The byte array containing the part of the entry
  * read.
  */
  public synchronized byte[] getBytes(long off, long len)
   {
    Block                                          part;
    byte[]                                         chunk;
    List                                           result;

    if(off < 0)
     throw new IndexOutOfBoundsException(off + " < 0");
    if(off + len > getLength())
     throw new IndexOutOfBoundsException(off + len + " > " + getLength());
    result = new ArrayList();
    // Each chunk runs to the end of the current block. For example, with blockSize 1024, off 1000
    // and len 100, 24 bytes come from block 0 and 76 from block 1.
    for(long i = off; i < off + len; i += chunk.length)
     {
      part = (Block) cache.get(new Integer((int) (i / blockSize)));
      chunk = new byte[Math.min(blockSize - ((int) (i % blockSize)), (int) (off + len - i))];
      System.arraycopy(part.data, (int) (i % blockSize), chunk, 0, chunk.length);
      result.add(chunk);
     }
    return assembleParts(result);
   }

 /**
  * The size of the entry.
  * @return the size.
  */
  public long getLength()
   {

    try
     {
      return random.length();
     }
    catch(IOException exc)
     {
      throw new RuntimeException(exc);
     }
   }

 /**
  * Writes a range of bytes in this Entry.
  * @param where the start position
  * @param b the byte array containing the data bytes
  * @param off offset to start reading byte from
  * @param len number of bytes to read from the buffer
  */
  public synchronized void setBytes(long where, byte b[], int off, int len)
   {
    Block                                          part;
    int                                            chunkLength;

    if(where < 0)
     throw new IndexOutOfBoundsException(where + " < 0");
    if(where + len > getLength())
     throw new IndexOutOfBoundsException(where + len + " > " + getLength());
    // Splits the write at block boundaries like getBytes. Touched blocks are marked dirty so the
    // medium writes them back.
    for(long i = 0; i < len; i += chunkLength)
     {
      part = (Block) cache.get(new Integer((int) ((i + where) / blockSize)));
      chunkLength = Math.min(blockSize - ((int) ((i + where) % blockSize)), (int) (len - i));
      System.arraycopy(b, (int) (i + off), part.data, (int) ((i + where) % blockSize), chunkLength);
      part.dirty = true;
     }
   }
 }
