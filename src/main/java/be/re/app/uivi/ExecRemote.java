/*
 * Opens one local path or URL through Service.launch. A URL other than file: is first downloaded
 * to a temporary file. Once launch returns, that file is uploaded back if its modification time
 * grew, then deleted; an unchanged copy is just deleted.
 */
package be.re.app.uivi;

import be.re.io.StreamConnector;
import be.re.io.URLInputStream;
import be.re.io.URLOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.MessageFormat;

public class ExecRemote
{
  public static void main(String[] args)
    throws Exception
  {
    if (args.length != 1)
    {
      be.re.webdav.cmd.Util.report(null, Util.getResource("err_one_url"), true);
      return;
    }

    boolean remote =
      be.re.net.Util.isUrl(args[0]) && !args[0].startsWith("file:");
    URL url = null;
    long modified = -1;

    if (remote)
    {
      File file =
        be.re.io.Util.createTempFile("remote.",
          be.re.net.Util.getLastPathSegment(args[0]));
      
      try
      {
        // Busy state is set only around each transfer and is cleared in finally.
        Service.startBusy();
        StreamConnector.copy(new URLInputStream(new URL(args[0])),
          new FileOutputStream(file));
      }
      finally
      {
        Service.endBusy();
      }

      // The modification time right after the download is the baseline for spotting edits.
      modified = file.lastModified();
      url = be.re.net.Util.fileToUrl(file);
    }
    else
    {
      // An argument that isn't a URL is treated as a local path.
      url = be.re.net.Util.isUrl(args[0]) ?
        new URL(args[0]) :
        be.re.net.Util.fileToUrl(new File(args[0]));
    }

    Service.launch(url, false);

    if (remote)
    {
      File file = be.re.net.Util.urlToFile(url);

      if (file.lastModified() > modified)
      {
        try
        {
          Service.startBusy();
          StreamConnector.copy(new FileInputStream(file),
            new URLOutputStream(new URL(args[0])));
          file.delete();
        }
        catch (Exception e)
        {
          be.re.util.Util.printStackTrace(e);
          be.re.webdav.cmd.Util.report(new URL(args[0]), e);
          reportLeftFile(new URL(args[0]), file);
        }
        finally
        {
          Service.endBusy();
        }
      }
      else
      {
        file.delete();
      }
    }
  }

  private static void reportLeftFile(URL url, File file)
    throws Exception
  {
    be.re.webdav.cmd.Util.report(url,
      MessageFormat.format(Util.getResource("err_save_remote"),
      new Object[] { file.getAbsolutePath() }), false);
  }
}
