/*
 * Asks for confirmation, then reverts the checkout of each URL argument in turn, refreshing and
 * reporting each one. A failure on one URL is reported and the loop goes on with the next.
 */
package be.re.webdav.cmd;

import be.re.gui.util.ConfirmationDialog;
import be.re.webdav.Client;

import java.net.URL;

public class Uncheckout
{

public static void main(final String[] args)
  throws Exception
{
  if (!(new ConfirmationDialog(Util.getResource("title_revert_checkout"))).confirm()) return;
  Client client = new Client();
  try {
    Uivi.startBusy();
    for (int i = 0; i < args.length; i++) {
      // The URL starts as null, so a malformed argument is reported with a null URL.
      URL url = null;
      try {
        url = new URL(args[i]);
        client.uncheckout(url);
        Uivi.refreshIndividually(url);
        Util.report(url, be.re.webdav.Util.getReasonPhrase("UNCHECKOUT", 200), false);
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
