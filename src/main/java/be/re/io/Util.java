package be.re.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Temporary files and directories.
 */
public class Util
 {
  /**
   * Creates a new empty directory with a unique name in directory.
   */
  public static File createTempDir(String prefix, String suffix,
   File directory) throws IOException
   {
    File                                           result;

    do
     {
      result = createTempFile(prefix, suffix, directory);
      result.delete();
     }
    while(!result.mkdir());
    return result;
   }

  public static File createTempFile(String prefix, String suffix)
   throws IOException
   {
    return createTempFile(prefix, suffix, null);
   }

  /**
   * The suffix is appended as given; a null suffix gives ".tmp".
   */
  public static File createTempFile(String prefix, String suffix,
   File directory) throws IOException
   {
    return File.createTempFile(prefix, suffix, directory);
   }

  public static boolean isSymbolicLink(File file)
   {
    return Files.isSymbolicLink(file.toPath());
   }
 }
