/*
 * Reads the "Formexv2Table" resource once into a static table and passes it, with the input stream
 * and an optional warning stream, to MultiByteStreamReader.
 */
package be.re.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
   Converts a Formex v2 stream to Unicode.
 */

public
class Formexv2StreamReader extends MultiByteStreamReader
{
   private static final MultiByteConverterFunctions.Table table = loadTable("Formexv2Table");
   
   public
   Formexv2StreamReader(InputStream in)
      throws IOException
   {
      super(in, table, null);
   }
   

   public
   Formexv2StreamReader(InputStream in, OutputStream warningStream)
      throws IOException
   {
      super(in, table, warningStream);
   }
   
   
   private static MultiByteConverterFunctions.Table
   loadTable(String resource)
   {
      try
      {
         return MultiByteConverterFunctions.loadTable(resource);
      }
      catch(IOException e)
      {
         // A static field initializer can't throw IOException, so an unreadable table becomes
         // unchecked and surfaces as a failure to initialize the class.
         throw new RuntimeException(e);
      }
   }
}
