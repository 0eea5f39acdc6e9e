/*
 * Runs the program in a separate JVM with its own temporary home directory and checks what it
 * prints, its exit code and the parameters file it writes. start builds the command line and run
 * waits for the process and checks its result.
 */
package be.re.app.uivi;

import be.re.io.StreamConnector;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Assert;
import org.junit.Test;

/**
 * Starts the program in a child JVM, as a user does from the command line.
 */
public class ApplicationTest
 {
  private static Process start(File home, String... args) throws Exception
   {
    // Six fixed entries come before the program arguments.
    String[]    command = new String[6 + args.length];

    command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
    // Opens the internal Motif look-and-feel package to classpath code, so the motif run can load
    // it.
    command[1] = "--add-exports=java.desktop/com.sun.java.swing.plaf.motif=ALL-UNNAMED";
    // A temporary home keeps the program's parameters file away from the real user's.
    command[2] = "-Duser.home=" + home.getPath();
    command[3] = "-cp";
    command[4] = System.getProperty("java.class.path");
    command[5] = Application.class.getName();
    System.arraycopy(args, 0, command, 6, args.length);

    // Merging stderr into stdout lets one stream hold all the output.
    return new ProcessBuilder(command).redirectErrorStream(true).start();
   }

  private static String run(int exitCode, String... args) throws Exception
   {
    Process     process = start(Files.createTempDirectory("uivi").toFile(), args);
    ByteArrayOutputStream output = new ByteArrayOutputStream();

    // Reads until the output closes, then waits at most 60 seconds for the process to end.
    StreamConnector.copy(process.getInputStream(), output);

    Assert.assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    Assert.assertEquals(exitCode, process.exitValue());

    return output.toString();
   }

  @Test
  public void usage() throws Exception
   {
    Assert.assertTrue(run(0, "-h").startsWith("Usage: "));
    // The -laf option is given last with no value, which must print usage and exit with 1.
    Assert.assertTrue(run(1, "file:/", "-laf").startsWith("Usage: "));
   }

  /**
   * The window opens its page, which it saves in the parameters, in either look and feel.
   */
  @Test
  public void lookAndFeel() throws Exception
   {
    for (String laf: new String[] {"metal", "motif"})
     {
      File      home = Files.createTempDirectory("uivi").toFile();
      File      parameters = new File(home, ".be/re/app/uivi/Parameters2");
      String    page = be.re.net.Util.fileToUrl(home).toString();
      Process   process = start(home, "-laf", laf, page);

      try
       {
        // Polls up to 300 times at 100 ms intervals, about 30 seconds, until the parameters file
        // names the page. Checking isAlive on each turn makes a crashed process fail fast instead
        // of timing out.
        for (int i = 0; i < 300 && !(parameters.exists() && new String(Files.readAllBytes(parameters.toPath())).contains("<name>" + page)); i++)
         {
          Assert.assertTrue(process.isAlive());
          Thread.sleep(100);
         }

        Assert.assertTrue(new String(Files.readAllBytes(parameters.toPath())).contains("<name>" + page));
       }
      finally
       {
        // The window does not exit by itself, so the process is always killed.
        process.destroy();
       }
     }
   }
 }
