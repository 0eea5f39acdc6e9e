/*
 * Uploads a local directory tree to a WebDAV server as a new collection named after the directory,
 * created under the given server URL. main checks out the server collection, creates the new one
 * and checks the server collection in again. mkcol then handles one level at a time: it checks out
 * the collection, creates subcollections or PUTs readable regular files, checks the level in
 * (except at the top) or undoes the checkout, and descends into added directories. A shared set of
 * sent File objects keeps any entry from being handled twice.
 */
package be.re.webdav.cmd;

import be.re.util.MimeType;
import be.re.webdav.Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public
class
    InsertDirectory
{
    private static
    String
        getContentType (File file)
            throws IOException
    {
        final
            String result = MimeType.getContentTypeFromName (file.getName());

        // Unknown names are sent as application/octet-stream.
        return result != null ? result : "application/octet-stream";
    }

    /***********************************************************************/

    public static
    void
        main
            (String [] args)
                throws Exception
    {
        // Needs exactly a server URL and an existing local directory; otherwise prints usage and
        // exits with 1.
        if (args.length != 2 || !(new File (args [1]).isDirectory()))
        {
            System.err.println ("Usage be.re.webdav.cmd.InsertDirectory server directory");
            System.exit (1);
        }

        final
            Client                                          client          = new Client();
        final
            URL                                             root            = new URL
            (
                new URL (args [0]),
                be.re.net.Util.escapeUriPathSegment (new File (args [1]).getName()) + "/"
            );

        client.checkout (new URL (args [0]), null, false);
        System.err.println (root.toString());
        client.mkcol (root);
        client.checkin (new URL (args [0]), false, false);
        final
            Set                                             sentFiles       = new HashSet();
        // The top directory is recorded first so it is never sent again as a member.
        sentFiles.add (new File (args [1]));
        mkcol (client, root, new File (args [1]), sentFiles, true);
    }

    /***********************************************************************/

    private static void mkcol
        (
            Client client,
            URL url,
            File directory,
            Set sentFiles,
            boolean top
        )
                throws Exception
    {
        // The collection is checked out before its members change; it is checked in or unchecked
        // out at the end.
        client.checkout (url, null, false);

        final
            List                                            added           = new ArrayList();
        final
            File [] files = directory.listFiles();

        if (files != null)
        {
            for (int I = 0; I < files.length; I++)
            {
                // Set.add returns false for a File already seen, and File equality compares paths.
                if (!sentFiles.add (files [I]))
                {
                    continue;
                }

                // Directory members get a trailing slash so they are addressed as collections.
                final
                    URL                                             sub             = new URL
                    (
                        url,
                        be.re.net.Util.escapeUriPathSegment (files [I].getName()) + (files [I].isDirectory() ? "/" : "")
                    );

                try
                {
                    // A subdirectory is only created here; its contents are sent by the recursive
                    // call after this level is finished.
                    if (files [I].isDirectory())
                    {
                        System.err.println (sub.toString());
                        client.mkcol (sub);
                        added.add (files [I]);
                    }
                    else if (files [I].isFile() && files [I].exists() && files [I].canRead() &&
                            !be.re.io.Util.isSymbolicLink (files [I]))
                    {
                        // Only regular, readable files that are not symbolic links are uploaded;
                        // anything else is skipped without output.
                        final
                            String contentType = getContentType (files [I]);
                        final
                            FileInputStream in = new FileInputStream (files [I]);

                        System.err.println (sub.toString() + ": " + contentType);

                        try
                        {
                            final
                                Client.Response response =
                                    client.put (sub, in, getContentType (files [I]), null);

                            // A 201 or 400 result counts as added. Added files only affect the
                            // checkin choice; only directories are descended into.
                            if (Util.test (response, new int [] { HttpURLConnection.HTTP_CREATED,
                                    HttpURLConnection.HTTP_BAD_REQUEST }))
                            {
                                added.add (files [I]);
                            }
                        }
                        finally
                        {
                            in.close();
                        }
                    }
                }
                catch (Exception x)
                {
                    // A failing entry is printed and the loop continues with the next one.
                    x.printStackTrace();
                }
            }
        }

        // With nothing added, the checkout is undone. The top collection is never checked in here;
        // nested ones are checked in before their subdirectories are visited.
        if (added.size() > 0)
        {
            if (!top)
            {
                client.checkin (url, false, false);
            }

            Iterator I =
                added.iterator();

            while (I.hasNext())
            {
                final
                    File sub = (File)I.next();

                // Descends only into directories that are not symbolic links; added files are
                // skipped here.
                if (sub.isDirectory() && !be.re.io.Util.isSymbolicLink (sub))
                {
                    mkcol
                    (
                        client,
                        new URL (url, be.re.net.Util.escapeUriPathSegment (sub.getName()) + "/"),
                        sub,
                        sentFiles,
                        false
                    );
                }
            }
        }
        else
        {
            client.uncheckout (url);
        }
    }
}
