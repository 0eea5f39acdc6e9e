/*
 * Asks the WebDAV client to index a URL down to a depth, "infinity" by default, optionally with
 * previews.
 */
package be.re.webdav.cmd;

import be.re.webdav.Client;

import java.net.URL;

public
class
    Index
{
    public static
    void
        main (String [] args)
            throws Exception
    {
        String          depth         = "infinity";
        URL             url             = null;
        boolean         withPreview     = false;

        for (int I = 0; I < args.length; I++)
        {
            if (args [I].equals ("-d"))
            {
                // -d takes the next argument verbatim as the depth; when -d is the last argument,
                // the usage is printed and the JVM exits.
                if (I == args.length - 1)
                {
                    usage (1);
                }

                I++;

                depth = args [I];
            }
            else if ("-p".equals (args [I]))
            {
                withPreview = true;
            }
            else
            {
                // Any other argument is parsed as the URL, and a later one replaces an earlier
                // one.
                url = new URL (args [I]);
            }
        }

        if (url == null)
        {
            usage (1);
        }

        new Client().index (url, depth, withPreview);
   }

    /***********************************************************************/

    private static
    void
        usage (int exitStatus)
    {
        System.err.println ("Usage be.re.webdav.cmd.Index [-d depth] [-p] URL");
        System.exit (exitStatus);
    }
}
