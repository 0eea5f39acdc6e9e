package be.re.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
   Converts a Unicode stream to a Formex v3 stream.
 */

public
class Formexv3StreamWriter extends Writer
{
   private byte[] character = new byte[256 * 256];
   private long position = 1;
   private boolean g1 = true;
   private static char[] g1Set = loadSet("Formexv3G1");
   private static char[] g1bisSet = loadSet("Formexv3G1bis");
   private static char[] g2Set = loadSet("Formexv3G2");
   private long lineCount = 1;
   private OutputStream out;
   private byte[] set = new byte[256 * 256];
   
   private static final byte NONE = 0;
   private static final byte G1 = 1;
   private static final byte G1_BIS = 2;
   private static final byte G2 = 3;


   public
   Formexv3StreamWriter(OutputStream out)
   {
      this.out = new BufferedOutputStream(out);
      fillArrays(g1Set, G1);
      fillArrays(g1bisSet, G1_BIS);
      fillArrays(g2Set, G2);
   }
   

   public void
   close()
      throws IOException
   {
      out.close();
   }
   
   
   private void
   fillArrays(char[] set, byte type)
   {
      for(int i = 0; i < set.length; i++)
      {
         if(set[i] != '\u0000')
         {
            character[set[i]] = (byte)i;
            this.set[set[i]] = type;
         }
      }
   }
   
   
   public void
   flush()
      throws IOException
   {
      out.flush();
   }
   
      
   private static char[]
   loadSet(String resource)
   {
      try
      {
         return Formexv3Functions.loadSet(resource);
      }
      catch(IOException e)
      {
         throw new RuntimeException(e);
      }
   }
   
   
   private void
   swapG1()
      throws IOException
   {
      out.write(27);
      out.write('-');
      out.write(g1 ? 'L' : 'F');
      g1 = !g1;
   }
   
   
   public void
   write(int c)
      throws IOException
   {
      write(new char[]{(char)c}, 0, 1);
   }


   public void
   write(char[] c)
      throws IOException
   {
      write(c, 0, c.length);
   }


   public void
   write(char[] c, int off, int len)
      throws IOException
   {
      for(int i = 0; i < len; i++)
      {
         writeOneCharacter(c[off + i]);
         position++;
          
          if(c[off + i] == '\n')
         {
            lineCount++;
            position = 1;
         }
      }
   }


   public void
   write(String s)
      throws IOException
   {
      write(s.toCharArray());
   }


   public void
   write(String s, int off, int len)
      throws IOException
   {
      write(s.toCharArray(), off, len);
   }
   
   
   private void
   writeOneCharacter(char c)
      throws IOException
   {
      if(c < 128)
      {
         out.write(c);
         return;
      }
      else if(set[c] == NONE)
      {
         throw new IOException("Can't convert character " +
                               (new String(new char[]{c})) +
                               " (" + c + ")" +
                               " to Formex v3 at line " + lineCount + ", position " + position + ".");
      }
      else switch(set[c])
      {
      case G1:
         if(!g1)
         {
            swapG1();
         }

         break;
         
      case G1_BIS:
         if(g1)
         {
            swapG1();
         }

         break;
         
      case G2:
         out.write(0x8e);
         break;
      }
      out.write(character[c]);
   }
}
