/*
 * Removes the locks on each URL argument. Monitored resources are handed to the WebDAV monitor for
 * removal. Others get one unlock request per lock token found, then a refresh and a report.
 * Resources without tokens are reported as not locked.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.webdav.Client;

import java.net.URL;

public class Unlock
{

public static void main(final String[] args)
  throws Exception
{
  if (args.length == 0) {
    Util.report(null, Util.getResource("err_one_document"), true);
    return;
  }
  try {
    Uivi.startBusy();
    Client client = new Client();
    for (int i = 0; i < args.length; i++) {
      // This line is outside the inner try, so a malformed argument leaves the loop and main
      // instead of being reported.
      URL url = new URL(args[i]);
      try {
        if (Service.isWebDAVMonitored(url)) {
          Service.removeFromWebDAVMonitor(url, true);
        }
        else {
          String[] tokens = client.getLockTokens(url);
          if (tokens.length > 0) {
            for (int j = 0; j < tokens.length; j++) {
              client.unlock(url, tokens[j]);
            }
            Uivi.refreshIndividually(url);
            Util.report(url, be.re.webdav.Util.getReasonPhrase("UNLOCK", 204), false);
          }
          else {
            Util.report(url, Util.getResource("msg_not_locked"), false);
          }
        }
      }
      catch (Exception ex) {
        Util.report(url, ex);
      }
    }
  }
  finally {
    Uivi.endBusy();
  }
}



}
