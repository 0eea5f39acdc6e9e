/*
 * For each URL argument, reports the DAV:quota-used-bytes live property, formatted with the
 * default locale's grouping and a bytes label. When the server returns no value, it reports the
 * PROPFIND 404 reason phrase instead. Failures are printed and reported per URL.
 */
package be.re.webdav.cmd;

import be.re.webdav.Client;
import be.re.xml.ExpandedName;

import java.net.URL;
import java.text.DecimalFormat;

public class UsedSpace
{

public static void main(final String[] args)
  throws Exception
{
  if (args.length == 0) {
    Util.report(null, Util.getResource("err_no_selection"), true);
    return;
  }
  Client client = new Client();
  try {
    Uivi.startBusy();
    for (int i = 0; i < args.length; i++) {
      URL url = new URL(args[i]);
      try {
        String quotaUsed = client.getSimpleLiveProperty(url, new ExpandedName("DAV:", "quota-used-bytes"));
        if (quotaUsed != null) {
          DecimalFormat formatter = new DecimalFormat();
          // A value that isn't a whole number makes Long.parseLong throw. The catch below then
          // reports that URL, and the loop continues.
          Util.report(url, formatter.format(Long.parseLong(quotaUsed))+
                           " "+
                           Util.getResource("label_bytes"), false);
        }
        else {
          Util.report(url, be.re.webdav.Util.getReasonPhrase("PROPFIND", 404), true);
        }
      }
      catch (Exception ex) {
        be.re.util.Util.printStackTrace(ex);
        Util.report(url, ex);
      }
    }
  }
  finally {
    Uivi.endBusy();
  }
}



}
