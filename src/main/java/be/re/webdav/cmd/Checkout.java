/*
 * Checks out each URL argument, refreshes its display and reports the CHECKOUT 200 reason phrase.
 * Every failure, including a malformed URL, is reported and the loop moves on. With no arguments
 * it does nothing.
 */
package be.re.webdav.cmd;

import be.re.webdav.Client;

import java.net.URL;

public class Checkout
{
    public static void main(String[] arguments) throws Exception
    {
        Client client;

        client = new Client();

        try
        {
            Uivi.startBusy();

            for (int i = 0; i < arguments.length; ++i)
            {
                URL url;

                // Reset on each pass so that a URL that fails to parse is reported with null.
                url = null;

                try
                {
                    url = new URL(arguments[i]);
                    client.checkout(url, null, false);
                    Uivi.refreshIndividually(url);
                    Util.report(url, be.re.webdav.Util.getReasonPhrase
                        ("CHECKOUT", 200), false);
                }
                catch (Exception x)
                {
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
