package be.re.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
   Functions that support the Formex v3 filters.
 */

class Formexv3Functions
{
   static char[]
   loadSet(String resource)
      throws IOException
   {
      BufferedReader reader =
         new BufferedReader(new InputStreamReader(Formexv3Functions.class.getResourceAsStream(resource)));
      // Only indexes 0 to 255 fit; a larger index in the file throws
      // ArrayIndexOutOfBoundsException.
      char[] set = new char[256];
      String s;
      
      try
      {
         while((s = reader.readLine()) != null)
         {
            s = s.trim();
            
            // Blank lines and lines starting with '#' are skipped; a '#' later in a line is not
            // treated as a comment.
            if(s.length() > 0 && s.charAt(0) != '#')
            {
               processLine(set, s);
            }
         }
      }
      finally
      {
         reader.close();
      }
      
      return set;
   }
   
   
   private static void
   processLine(char[] set, String s)
      throws IOException
   {
      StringTokenizer tokenizer = new StringTokenizer(s, " \t");
      
      if(tokenizer.countTokens() != 2)
      {
         throw new IOException("Bad Formex v3 table file");
      }
      
      // The first token is decimal and the second hexadecimal, so the line "65 41" stores 'A' at
      // index 65; a bad number throws NumberFormatException, not IOException.
      set[Integer.parseInt(tokenizer.nextToken())] = (char)Integer.parseInt(tokenizer.nextToken(), 16);
   }
}
