/*
 * Parses conversion tables, whose lines give a set name, a hex byte sequence, a hex Unicode value
 * or "-", and an optional next set, and compiles them into a byte-driven state machine. loadTable
 * reads and validates the lines into a Table; createFSMFrom sorts its tuples, then builds one
 * 257-column state line for each set's start and for each partial byte sequence, column 256
 * standing for end of input. FSMFrom.step walks those lines a byte at a time, and each Node
 * carries an optional character to emit, the next state and how many bytes to push back.
 */
package be.re.io;

import be.re.util.Compare;
import be.re.util.Sort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

/**
   Functions that helps implementing MultiByte converters.
 */

class MultiByteConverterFunctions
{
   /**
    * Column index for end of input, one past the last byte value, which is why every state line
    * has 257 entries.
    */
   private static final int EOF = 256;
   
   static FSMFrom
   createFSMFrom(Table table)
   {
      FSMFrom.GenerationContext context = new FSMFrom.GenerationContext();
      
      // Sorting must come first, because setFallBackStates looks for shorter prefixes among the
      // tuples that precede each one.
      sortAscending(table);
      
      for(int i = 0; i < table.tuples.length; i++)
      {
         setStates(context, table, i);
      }
      
      // The machine starts in the start line of the alphabetically first set.
      return new FSMFrom(context.getStartStateLine(table.firstSet),
                         (FSMFrom.Node[][])context.stateLines.toArray(new FSMFrom.Node[context.stateLines.size()][]),
                         getLongestSequence(table));
   }
   
   
   private static void
   error(int line, String message)
      throws IOException
   {
      throw new IOException("Bad MultiByteConverter table file entry at line " + line + ": " + message + ".");
   }
   
   
   private static void
   fillFreePositions(FSMFrom.Node[] stateLine, FSMFrom.Node node)
   {
      for(int i = 0; i < stateLine.length; i++)
      {
         if(stateLine[i] == null)
         {
            stateLine[i] = node;
         }
      }
   }
   
   
   private static Table.Tuple
   getSubsequence(Table table, int position, int len)
   {
      // Walks back within the same set; in sorted order every entry between a prefix and the
      // current tuple starts with that prefix, so the walk stops at the first entry that doesn't,
      // and the entry exactly len bytes long is the match.
      for(int i = position - 1; i >= 0; i--)
      {
         if(!table.tuples[position].set.equals(table.tuples[i].set))
         {
            break;
         }
         
         if(!(new String(table.tuples[i].sequence)).startsWith(new String(table.tuples[position].sequence, 0, len)))
         {
            break;
         }
         
         if(table.tuples[i].sequence.length == len)
         {
            return table.tuples[i];
         }
      }
   
      return null;
   }
   
   
   /**
    * Longest byte sequence of any entry, 0 for an empty table.
    */
   private static int
   getLongestSequence(Table table)
   {
      int result = 0;
      
      for(int i = 0; i < table.tuples.length; i++)
      {
         if(table.tuples[i].sequence.length > result)
         {
            result = table.tuples[i].sequence.length;
         }
      }
   
      return result;
   }
   
   
   static Table
   loadTable(InputStream in)
      throws IOException
   {
      return loadTable(new BufferedReader(new InputStreamReader(in)));
   }


   static Table
   loadTable(File file)
      throws IOException
   {
      try(InputStream in = new FileInputStream(file))
      {
         return loadTable(in);
      }
   }
      
   
   static Table
   loadTable(String resource)
      throws IOException
   {
      // The resource name is resolved relative to this class's package, and the stream is closed
      // here, whereas loadTable(InputStream) leaves closing to its caller.
      try(InputStream in = MultiByteConverterFunctions.class.getResourceAsStream(resource))
      {
         return loadTable(in);
      }
   }
   
   
   private static Table
   loadTable(BufferedReader reader)
      throws IOException
   {
      List lines = new ArrayList();
      String s;
      // Counts every physical line, blank and comment lines included, so error messages point at
      // the right line of the file.
      int i = 1;
      
      while((s = reader.readLine()) != null)
      {
         // A '#' starts a comment anywhere on a line.
         if(s.indexOf('#') != -1)
         {
            s = s.substring(0, s.indexOf('#'));
         }
         
         s = s.trim();
         
         if(s.length() > 0)
         {
            lines.add(processLine(i, s));
         }
         
         i++;
      }
      
      return new Table((Table.Tuple[])lines.toArray(new Table.Tuple[lines.size()]));
   }
   
   
   private static Table.Tuple 
   processLine(int line, String s)
      throws IOException
   {
      StringTokenizer tokenizer = new StringTokenizer(s, " \t");
      
      if(tokenizer.countTokens() != 3 && tokenizer.countTokens() != 4)
      {
         error(line, "3 or 4 tokens required");
      }
      
      String set = tokenizer.nextToken();
      String bytes = tokenizer.nextToken();
      String unicode = tokenizer.nextToken();
      
      // Two hex digits per byte: "1B28" becomes the bytes 0x1B and 0x28.
      if(bytes.length() % 2 != 0)
      {
         error(line, "Second token is not a byte sequence");
      }
      
      try
      {
         // "-" gives the code 0; a negative value such as "-1" parses and is rejected below.
         int value = unicode.equals("-") ? 0 : Integer.parseInt(unicode, 16);
         
         if(value > 0xffff || value < 0)
         {
            error(line, "Invalid Unicode value");
         }
         
         // Without a fourth token the entry stays in its own set; toBytes runs inside the try, so
         // a bad digit in the byte token also reports the hexadecimal error.
         return new Table.Tuple(set, toBytes(bytes), (char)value, tokenizer.hasMoreTokens() ? tokenizer.nextToken() : set);
      }
      catch(NumberFormatException e)
      {
         error(line, "Only hexadecimal digits allowed");
      }
      
      // error always throws, so control never gets here.
      return null;
   }

   
   /**
    * Fills each still-empty column of the state reached after sequenceLength bytes, the
    * end-of-input column included, with a node that emits the longest earlier entry matching a
    * prefix of those bytes. Example: with only the entries 41 and 414243, the state after 41 42
    * gets, for any other byte, a node that emits 41's character with pushBack 2 - 1 + 1 = 2, so 42
    * and the unexpected byte are read again. If no prefix matches, the columns stay null.
    */
   private static void
   setFallBackStates(FSMFrom.GenerationContext context, FSMFrom.Node[] stateLine, Table table, int position, int sequenceLength)
   {
      for(int i = sequenceLength; i >= 1; i--)
      {
         Table.Tuple subsequence = getSubsequence(table, position, i);
         
         if(subsequence != null)
         {
            fillFreePositions(stateLine, new FSMFrom.Node(new Character(subsequence.unicode),
                                                  context.getStartStateLine(subsequence.nextSet),
                                                  sequenceLength - i + 1));
            break;
         }
      }
   }
   
   
   /**
    * Adds the path for one entry: its first byte leaves the set's start line, each later byte
    * leaves the line keyed by the set and the bytes read so far, and the last byte emits the
    * character and jumps to the start line of the next set; entries sharing a prefix share these
    * lines.
    */
   private static void setStates(FSMFrom.GenerationContext context, Table table, int index)
   {
      Table.Tuple tuple = table.tuples[index];
      
      for(int i = 0; i < tuple.sequence.length; i++)
      {
         if(i == 0)
         {
            ((FSMFrom.Node[])context.stateLines.get(context.getStartStateLine(tuple.set)))[tuple.sequence[0]] =
               tuple.sequence.length == 1 ? 
               new FSMFrom.Node(new Character(tuple.unicode), context.getStartStateLine(tuple.nextSet), 0) :
               new FSMFrom.Node(null, context.getCombinationStateLine(tuple.set, tuple.sequence, 1), 0);
         }
         else
         {
            FSMFrom.Node[] stateLine = (FSMFrom.Node[])context.stateLines.get(context.getCombinationStateLine(tuple.set, tuple.sequence, i));
            
            if(i == tuple.sequence.length - 1)
            {
               // Plain assignment, so a transition added by a later entry replaces a fallback node
               // that an earlier entry left in this column.
               stateLine[tuple.sequence[i]] = new FSMFrom.Node(new Character(tuple.unicode), context.getStartStateLine(tuple.nextSet), 0);
            }
            else
            {
               stateLine[tuple.sequence[i]] = new FSMFrom.Node(null, context.getCombinationStateLine(tuple.set, tuple.sequence, i + 1), 0);
            }
            
            setFallBackStates(context, stateLine, table, index, i);
         }
      }
   }
   
   
   private static void
   sortAscending(Table table)
   {
      Sort.qsort(table.tuples, new Compare()
                 {
                    public int
                    compare(Object object1, Object object2)
                    {
                       // Orders by set name, then by byte sequence compared as a string, so within
                       // a set each sequence comes before all sequences that start with it, with
                       // only such sequences in between.
                       int result = ((Table.Tuple)object1).set.compareTo(((Table.Tuple)object2).set);
                       
                       if(result != 0)
                       {
                          return result;
                       }
      
                       return (new String(((Table.Tuple)object1).sequence)).compareTo(new String(((Table.Tuple)object2).sequence));
                    }
                 });
   }
   
   
   private static char[]
   toBytes(String s)
   {
      char[] result = new char[s.length() / 2];
      
      for(int i = 0; i < s.length(); i = i + 2)
      {
         result[i / 2] = (char)Integer.parseInt(s.substring(i, i + 2), 16);
      }
      
      return result;
   }
   
   
   static class FSMFrom
   {
      private int longestSequence;
      private int startState;
      private Node[][] states;
      
      
      private
      FSMFrom(int startState, Node[][] states, int longestSequence)
      {
         this.startState = startState;
         this.states = states;
         this.longestSequence = longestSequence;
      }
   
      
      int
      getLongestSequence()
      {
         return longestSequence;
      }
      
      
      /**
       * A null state means the start state, and -1 selects the end-of-input column; values above
       * 0xff give null, as does any column with no node, meaning the bytes don't map. Example:
       * from the start, the first byte of the entry 4142 gives a node with no character whose
       * nextState is the line for that one-byte prefix.
       */
      Node
      step(Node state, int b)
      {
         return b > 0xff ? null : states[state == null ? startState : state.nextState][b == -1 ? EOF : b];
      }
      
      
      private static class GenerationContext
      {
         private int stateNumber = 0;
         private List stateLines = new ArrayList();
         private Hashtable states = new Hashtable();
         
         
         private int
         getCombinationStateLine(String set, char[] sequence, int len)
         {
            return getStateLine(set + new String(sequence, 0, len));
         }
         
         
         private int
         getStartStateLine(String set)
         {
            // Each call resets the end-of-input column to a node that emits nothing and stays in
            // this start state, so input that ends between entries simply ends.
            int result = getStateLine("START_" + set);
            
            ((Node[])stateLines.get(result))[EOF] = new Node(null, result, 0);
            
            return result;
         }
         
         
         /**
          * Returns the index of the line for key, appending an empty 257-column line the first
          * time the key is seen.
          */
         private int
         getStateLine(String key)
         {
            Integer state = (Integer)states.get(key);
            Node[] stateLine = null;
            
            if(state != null)
            {
               stateLine = (Node[])stateLines.get(state);
            }
            else
            {
               stateLine = new Node[257];
               stateLines.add(stateLine);
               state = new Integer(stateNumber++);
               states.put(key, state);
            }
            
            return state;
         }
      }
      
      static class Node
      {
         int nextState;
         /**
          * Bytes already consumed, the current one included, that must be read again after this
          * node; 0 for direct transitions.
          */
         int pushBack;
         /**
          * Character to emit, or null when more bytes are needed.
          */
         Character unicode;
         
         
         private
         Node(Character unicode, int nextState, int pushBack)
         {
            this.unicode = unicode;
            this.nextState = nextState;
            this.pushBack = pushBack;
         }
      }
   }
   
   static class FSMTo
   {
   }
   
   static class Table
   {
      private String firstSet;
      private Tuple[] tuples;
      
      private
      Table(Tuple[] tuples)
         throws IOException
      {
         validate(tuples);
         this.tuples = tuples;
         // Smallest set name by String.compareTo, null when there are no entries.
         firstSet = getFirstSet(tuples);
      }
      
      
      private String
      getFirstSet(Tuple[] tuples)
      {
         String first = null;
      
         for(int i = 0; i < tuples.length; i++)
         {
            if(first == null || tuples[i].set.compareTo(first) < 0)
            {
               first = tuples[i].set;
            }
         }
         
         return first;
      }
      
      
      private void
      validate(Tuple[] tuples)
         throws IOException
      {
         for(int i = 0; i < tuples.length; i++)
         {
            int j = 0; 
            
            while(j < tuples.length && !tuples[i].nextSet.equals(tuples[j].set))
            {
               j++;
            }
            
            if(j == tuples.length)
            {
               error(0, "Shift to non-existing set " + tuples[i].nextSet + " at entry " + (i + 1));
            }
         }
      }
      
      private static class Tuple
      {
         /**
          * Set whose start line is entered after this entry's character; it equals set when the
          * file gives no fourth token.
          */
         String nextSet;
         char[] sequence;
         String set;
         char unicode;
         
         private
         Tuple(String set, char[] sequence, char unicode, String nextSet)
         {
            this.set = set;
            this.sequence = sequence;
            this.unicode = unicode;
            this.nextSet = nextSet;
         }
      }
   }
}
