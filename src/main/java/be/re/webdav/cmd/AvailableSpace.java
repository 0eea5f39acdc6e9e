/*
 * For each URL argument, reads the DAV:quota-available-bytes live property and reports it as a
 * locale-formatted number followed by the label_bytes resource. A missing property is reported
 * with the PROPFIND 404 reason phrase. Failures are reported per URL and the loop continues, with
 * one busy indicator spanning all URLs.
 */
package be.re.webdav.cmd;

import be.re.net.ProtocolException;
import be.re.webdav.Client;
import be.re.xml.ExpandedName;

import java.net.URL;
import java.text.DecimalFormat;

public class AvailableSpace
{
    public static void main(String[] arguments) throws Exception
    {
        Client client;

        if (arguments.length == 0)
        {
            Util.report(null, Util.getResource("err_no_selection"), true);
            return;
        }

        client = new Client();

        try
        {
            Uivi.startBusy();

            for (int i = 0; i < arguments.length; ++i)
            {
                URL url;

                // This line is outside the inner try, so a malformed argument ends the whole run
                // after the finally clears the busy state.
                url = new URL(arguments[i]);

                try
                {
                    String output;

                    if ((output = client.getSimpleLiveProperty(url, new
                        ExpandedName("DAV:", "quota-available-bytes")))
                        != null)
                    {
                        // The value is parsed as a long and grouped by DecimalFormat, e.g.
                        // "1048576" shows as "1,048,576" in an English locale.
                        Util.report(url, new DecimalFormat().format(Long
                            .parseLong(output)) + " " + Util.getResource
                            ("label_bytes"), false);
                    }
                    else
                    {
                        Util.report(url, be.re.webdav.Util.getReasonPhrase
                            ("PROPFIND", 404), true);
                    }
                }
                catch (ProtocolException x)
                {
                    be.re.util.Util.printStackTrace(x);
                    Util.report(url, x);
                }
                catch (Exception x)
                {
                    be.re.util.Util.printStackTrace(x);
                    Util.report(url, x);
                }
            }
        }
        finally
        {
            Uivi.endBusy();
        }
    }
}
