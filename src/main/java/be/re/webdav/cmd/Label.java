/*
 * Applies a label action (add, remove or set) to each URL given, at depth "0" unless -d is given,
 * optionally restricted by a selection label. Each URL is printed without its user info. A 207
 * body is copied to standard output, 200 prints nothing, and any other status becomes an exception
 * that is printed before the loop moves on to the next URL.
 */
package be.re.webdav.cmd;

import be.re.io.StreamConnector;
import be.re.webdav.Client;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public
class
    Label
{
    public static
    void
        main
            (String args [])
                throws Exception
    {
        String                                              action          = null;
        String                                              depth           = null;
        String                                              label           = null;
        String                                              selectionLabel  = null;
        final
            List                                            urls            = new ArrayList();

        // -a, -d, -l and -sl each take the next argument, and a missing value exits via usage.
        // Every other argument is parsed as a URL and kept in order.
        for (int I = 0; I < args.length; I++)
        {
            if (args [I].equals ("-a"))
            {
                if (I == args.length - 1)
                {
                    usage (1);
                }

                I++;
                action = args [I];
            }
            else if (args [I].equals ("-d"))
            {
                if (I == args.length - 1)
                {
                    usage (1);
                }

                I++;
                depth = args [I];
            }
            else if (args [I].equals ("-l"))
            {
                if (I == args.length - 1)
                {
                    usage (1);
                }

                I++;
                label = args [I];
            }
            else if (args [I].equals ("-sl"))
            {
                if (I == args.length - 1)
                {
                    usage (1);
                }

                I++;
                selectionLabel = args [I];
            }
            else
            {
                urls.add (new URL (args [I]));
            }
        }

        // Requires an action, a label and at least one URL, and the action must be add, remove or
        // set; && binds tighter than ||.
        if (action == null || label == null || urls.size() == 0
                || !"add".equals (action) && !"remove".equals (action) && !"set".equals (action))
        {
            usage (1);
        }

        if (depth == null)
        {
            depth = "0";
        }

        final
            Client                                          client          = new Client();

        for (final
            Iterator I = urls.iterator(); I.hasNext();
        )
        {
            final
                URL url = (URL)I.next();

            // stripUserInfo keeps any credentials embedded in the URL out of the output.
            System.out.println (be.re.net.Util.stripUserInfo (url).toString());

            final
                Client.Response response =
                    "add".equals (action) ?
                        client.addLabel (url, label, selectionLabel, depth) :
                        "remove".equals (action) ?
                            client.removeLabel (url, label, selectionLabel, depth) :
                            client.setLabel (url, label, selectionLabel, depth);

            try
            {
                // 207 carries a multistatus body with per-resource results, which is copied to
                // standard output verbatim.
                if (response.getStatusCode() == 207)
                {
                    StreamConnector.copy (response.getBody(), System.out);
                }
                else if (response.getStatusCode() != 200)
                {
                    // Any status other than 200 or 207 becomes an exception, which is caught just
                    // below so that the remaining URLs are still processed.
                    be.re.webdav.Util.throwException (response);
                }
            }
            catch (Exception x)
            {
                x.printStackTrace();
            }
            finally
            {
                response.close();
            }
        }
    }

    /***********************************************************************/

    private static
    void
        usage (int exitStatus)
    {
        System.err.println ("be.re.webdav.cmd.Label -a add|remove|set -l label [-sl selection_label] [-d depth] URLs");
        // Ends the JVM with the given status.
        System.exit (exitStatus);
    }
}
