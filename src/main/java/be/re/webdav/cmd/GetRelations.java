/*
 * Prints WebDAV relations for one URL: the resources referring to it, those referring to its
 * versions, or those it refers to, chosen by a flag. Each relation is printed as a line with its
 * name and href.
 */
package be.re.webdav.cmd;

import be.re.webdav.Client;
import be.re.webdav.Relations;

import java.net.URL;

public
class
    GetRelations
{
    public static
    void
        main
            (String [] args)
                throws Exception
    {
        // 0 means no flag was given; 1, 2 and 3 stand for -by, -by-versions and -to. The last flag
        // wins.
        int                                                 function        = 0;
        URL                                                 url             = null;

        for (int I = 0; I < args.length; I++)
        {
            if ("-by".equals (args [I]))
            {
                function = 1;
            }
            else if ("-by-versions".equals (args [I]))
            {
                function = 2;
            }
            else if ("-to".equals (args [I]))
            {
                function = 3;
            }
            else
            {
                // Any argument that is not a flag is parsed as the URL, so a malformed one throws
                // MalformedURLException and a later one replaces an earlier one.
                url = new URL (args [I]);
            }
        }

        // No flag or no URL prints the usage and exits with status 1.
        if (function < 1 || function > 3 || url == null)
        {
            usage (1);
        }

        final
            Relations.Relation [] relations =
                function == 1 ? Relations.getReferredBy (url, new Client()) :
                    function == 2 ?
                        Relations.getReferredByVersions (url, new Client()) :
                        Relations.getReferringTo (url, new Client());

        for (int I = 0; I < relations.length; I++)
        {
            System.out.println ("name: " + relations [I].name + ", href: " + relations [I].href);
        }
    }

    /***********************************************************************/

    private static
    void
        usage
        (int exitStatus)
    {
        System.err.println ("Usage: be.re.webdav.cmd.GetRelations (-by|-by-versions|-to) URL");
        // Ends the JVM, so callers never continue after this.
        System.exit (exitStatus);
    }
}
