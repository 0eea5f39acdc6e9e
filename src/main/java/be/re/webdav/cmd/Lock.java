/*
 * Locks the WebDAV resource named on the command line, with an optional "-t seconds" timeout that
 * otherwise stays -1.
 */
package be.re.webdav.cmd;

import be.re.webdav.Client;

import java.net.URL;

public class Lock
  {		
  public static void main(String[] args)
    throws Exception
    {
    long timeout = -1L;
    URL url = null;
    
    // Every argument other than -t is parsed as the URL, so the last one wins; a -t with no value
    // after it prints usage and exits with status 1.
    for (int i = 0; i < args.length; i++)
      if (args[i].equals("-t"))
        {
        i++;
        if (i == args.length)
          usage(1);
        timeout = Long.parseLong(args[i]);
        }
      else
        url = new URL(args[i]);
    if (url == null)
      usage(1);
      
    new Client().lock(url, timeout);
    }
    
  private static void usage(int code)
    {
    System.err.println("Usage be.re.webdav.cmd.Lock [-t timeout_seconds] URL");
    System.exit(code);
    }
  }
