package be.re.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Converts an encoded byte stream to Unicode. It uses a conversion table to
 * look up the translation. After a match characters can be pushed back onto
 * the input. The reader uses a finite state machine built from the table.
 */
public class MultiByteStreamReader extends Reader
 {
  private int[]                                    characterSequence;
  /**
   * Byte position on the current line, used in error messages. It is reset to 0 after each
   * newline.
   */
  private long                                     position         = 0;
  private MultiByteConverterFunctions.FSMFrom      fsm;
  /**
   * Line number for error messages. It starts at 1.
   */
  private long                                     lineCount        = 1;
  private PushbackInputStream                      in;
  /**
   * Set once the input is exhausted, so later reads return -1 without touching the input again.
   */
  private boolean                                  end              = false;
  private PrintStream                              warningStream;
  // Emitted the last character; its nextState starts the next one's set (null: the start state).
  private MultiByteConverterFunctions.FSMFrom.Node last             = null;

 /**
  * @param in the input stream to convert.
  * @param conversionTable a stream containing the character conversion table.
  * @exception IOException if the table cannot be read.
  */
  public MultiByteStreamReader(InputStream in, InputStream conversionTable)
   throws IOException
   {
    this(in, MultiByteConverterFunctions.loadTable(conversionTable), null);
   }

 /**
  * @param in the input stream to convert.
  * @param conversionTable a file containing the character conversion table.
  * @exception IOException if the table cannot be read.
  */
  public MultiByteStreamReader(InputStream in, File conversionTable)
   throws IOException
   {
    this(in, MultiByteConverterFunctions.loadTable(conversionTable), null);
   }

 /**
  * @param in the input stream to convert.
  * @param conversionTable a stream containing the character conversion table.
  * @param warningStream an output stream for warnings or null if exceptions
  *          should be thrown.
  * @exception IOException if the table cannot be read.
  */
  public MultiByteStreamReader(InputStream in, InputStream conversionTable,
   OutputStream warningStream) throws IOException
   {
    this(in, MultiByteConverterFunctions.loadTable(conversionTable),
     warningStream);
   }

 /**
  * @param in the input stream to convert.
  * @param conversionTable a file containing the character conversion table.
  * @param warningStream an output stream for warnings or null if exceptions
  *          should be thrown.
  * @exception IOException if the table cannot be read.
  */
  public MultiByteStreamReader(InputStream in, File conversionTable,
   OutputStream warningStream) throws IOException
   {
    this(in, MultiByteConverterFunctions.loadTable(conversionTable),
     warningStream);
   }

 /**
  * @param in the input stream to convert.
  * @param conversionTable a table of parsed conversion strings.
  * @param warningStream an output stream for warnings or null if exceptions
  *          should be thrown.
  */
  MultiByteStreamReader(InputStream in,
   MultiByteConverterFunctions.Table conversionTable,
   OutputStream warningStream)
   {

    super();
    fsm             = MultiByteConverterFunctions.createFSMFrom(conversionTable);
    // The pushback capacity is one more than the longest sequence, so every byte of a sequence
    // plus the byte read past it can be unread.
    this.in         = new PushbackInputStream(new BufferedInputStream(in),
     fsm.getLongestSequence() + 1);
    this.warningStream = warningStream == null ? null :
     new PrintStream(warningStream);
    // One slot per byte of the longest sequence, plus one for the byte that ends the match or
    // fails it.
    characterSequence = new int[fsm.getLongestSequence() + 1];
   }

 /**
  * Closes the stream.
  * @exception IOException if there's a problem.
  */
  public void close() throws IOException
   {
    in.close();
   }

 /**
  * Error handling. Illegal characters are reported on the warning stream if
  * there is one, otherwise an exception is thrown.
  */
  private void error(int character) throws IOException
   {
    String                                         message;

    message         = (character == -1 ? "Unexpected end of stream" :
     "Illegal character " + character + " (" +
      Integer.toHexString(character) + ")") + " at line " + lineCount +
       ", position " + position + ".";
    // Only illegal characters go to the warning stream. An unexpected end of stream always throws,
    // even when a warning stream is set.
    if(warningStream != null &&
     character != -1)
     warningStream.println(message);
    else
     throw new IOException(message);
   }

 /**
  * mark() is not supported.
  */
  public void mark(int readAheadLimit) throws IOException
   {

    throw new IOException("mark not supported in " +
     "MultiByteStreamReader");
   }

 /**
  * What marks are supported?
  * @return always false, <code>mark</code> and <code>reset</code> are not
  *       supported
  */
  public boolean markSupported()
   {

    return false;
   }

 /**
  * Reads a single character.
  * @return the character read, or -1 if the end of the stream has been reached
  */
  public int read() throws IOException
   {
    char[]                                         buffer;

    buffer = new char[1];
    return read(buffer, 0, buffer.length) == -1 ? -1 : 0xffff & buffer[0];
   }

 /**
  * Reads various characters into an array.
  * @param buf destination buffer
  * @return The number of characters read, or -1 if the end of the stream has
  *          been reached
  * @exception IOException if an I/O error occurs
  */
  public int read(char[] buf) throws IOException
   {
    return read(buf, 0, buf.length);
   }

 /**
  * Reads various characters into an array.
  * @param buf destination buffer
  * @param off offset at which to start storing characters
  * @param len maximum number of characters to read
  * @return The number of characters read, or -1 if the end of the stream has
  *          been reached
  * @exception IOException if an I/O error occurs
  */
  public int read(char[] buf, int off, int len) throws IOException
   {
    int                                            i,
                                                   c;

    if(end)
     return -1;
    i = 0;
    while(i < len &&
     !end)
     {
      // -2 means an illegal byte was reported and dropped, so reading goes on.
      while((c = readOneCharacter()) == -2)
       ;
      if(c != -1)
       buf[off + i] = (char) c;
      else
       {
        end = true;
        // Undoes the increment below, so the end-of-stream marker is not counted as a character.
        i--;
       }
      i++;
     }
    // A partial batch returns its count. The end flag then makes the next call return -1.
    return i == 0 &&
     end ? -1 : i;
   }

 /**
  * Internal implementation of character reading.
  */
  private int readOneCharacter() throws IOException
   {
    int                                            c,
                                                   i,
                                                   charSeqPos;
    MultiByteConverterFunctions.FSMFrom.Node       old,
                                                   state;

    old = null;
    charSeqPos = 0;
    // Counts each byte consumed, for the position in error messages.
    position++;
    // Feeds the FSM one byte at a time and records each byte. The loop stops at end of stream,
    // when there is no transition (null), or on a state that carries a Unicode value.
    for(state = fsm.step(last, characterSequence[charSeqPos++] = in.read());
     characterSequence[charSeqPos - 1] != -1 &&
     state != null &&
     state.unicode == null;
     state = fsm.step(state, characterSequence[charSeqPos++] = in.read()))
     {
      old = state;
      position++;
     }
    // No transition exists for the last byte. It is reported, and -2 makes the caller restart
    // decoding with the following bytes unless the stream has ended.
    if(state == null)
     {
      error(characterSequence[charSeqPos - 1]);
      if(characterSequence[charSeqPos - 1] != -1)
       {
        // The offending byte goes back to the input only if an earlier state existed and its
        // nextState is nonzero. Otherwise the byte is dropped.
        if(old != null &&
         old.nextState != 0)
         in.unread(characterSequence[charSeqPos - 1]);
        return -2;
       }
      else
       return -1;
     }
    // Returns the state's trailing bytes to the input. For example, with 3 bytes read and pushBack
    // 1, the third byte is read again as the start of the next character.
    for(i = 0; i < state.pushBack; i++)
     if(characterSequence[--charSeqPos] != -1)
      in.unread(characterSequence[charSeqPos]);
    // If the last kept byte is the end-of-stream marker, -1 is returned even though the state has
    // a value.
    c = characterSequence[charSeqPos - 1] == -1 ? -1 : state.unicode.charValue();
    // A newline starts a new line and resets the position used in messages.
    if(c == '\n')
     {
      lineCount++;
      position = 0;
     }
    last = state;
    return c;
   }

 /**
  * reset() is not supported.
  */
  public void reset() throws IOException
   {

    throw new IOException("reset not supported in " +
     "MultiByteStreamReader");
   }

 /**
  * Skips characters by reading them.
  * @return the number of characters skipped.
  */
  public long skip(long ns) throws IOException
   {
    if(ns < 0)
     throw new IllegalArgumentException("Can't skip " + ns +
      " characters");
    // Reader skips by reading up to ns characters, a buffer at a time. At end of stream nothing
    // more is skipped, so -1 is not counted.
    return super.skip(ns);
   }
 }
