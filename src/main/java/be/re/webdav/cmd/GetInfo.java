/*
 * Shows an information dialog for a file, http or https URL by filling a Properties object whose
 * keys are substituted into an HTML template. Local files are described from the file system.
 * Remote resources get a depth-0 PROPFIND whose properties are mapped, one by one, to display keys
 * such as format, title, privileges, dates, length, language, owner and checked-out. That result
 * is then extended with version labels and, for non-collections, the owners of current locks. A
 * trailing slash on the URL is what marks a folder on the remote path.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.util.Array;
import be.re.util.MimeType;
import be.re.webdav.Client;
import be.re.xml.ExpandedName;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;

public
class
    GetInfo
{
    private static
    String
        formatDate
            (long timestamp)
    {
        // Full date with short time, formatted in the default locale; every date key in the dialog
        // goes through here.
        return DateFormat.getDateTimeInstance
            (DateFormat.FULL, DateFormat.SHORT).format (new Date (timestamp));
    }

    /***********************************************************************/

    private static
    Properties
        getFileInfo
            (File file)
    {
        final
            Properties                                      result          = new Properties();
        final
            String                                          contentType;
        final
            String                                          label;

        // A folder gets the folder label. A file gets the label of its name-derived type, or the
        // type string itself when no label exists, and the type defaults to
        // application/octet-stream for unknown names.
        result.setProperty
            (
                "format",
                file.isDirectory() ?
                    Util.getResource ("label_folder") :
                    ((label = MimeType.getMimeTypeLabel
                            (contentType = java.util.Objects.toString
                                (MimeType.getContentTypeFromName (file.getName()), "application/octet-stream"))) != null ?
                            label :
                            contentType)
            );
        result.setProperty ("title", file.getName());
        // Maps the four combinations of canRead and canWrite to none, read, write, or read and
        // write joined with a comma.
        result.setProperty
            (
                "privileges",
                !file.canRead() && !file.canWrite() ?
                    Util.getResource ("label_none") :
                    file.canRead() && !file.canWrite() ?
                        Util.getResource ("label_read") :
                        !file.canRead() && file.canWrite() ?
                            Util.getResource ("label_write") :
                            Util.getResource ("label_read") + ", " + Util.getResource ("label_write")
            );
        result.setProperty ("last_modified", formatDate (file.lastModified()));

        // Only regular files get a length key; directories show none.
        if (file.isFile())
        {
            result.setProperty ("length", getLength (file.length()));
        }

        return result;
    }

    /***********************************************************************/

    private static
    String
        getLength
            (long length)
    {
        // DecimalFormat uses the default locale's grouping. For example, 1234567 becomes
        // "1,234,567" in an English locale, followed by the bytes label.
        return new DecimalFormat().format (length) + " " + Util.getResource ("label_bytes");
    }

    /***********************************************************************/

    private static
    String []
        getPrivileges
            (Element privilegeSet)
    {
        // Collects one description for each privilege element that has exactly one child and whose
        // description lookup is not null. Other privilege elements are skipped silently.
        final
            List                                            result          = new ArrayList();

        for (Element privilege: be.re.xml.Util.selectElements
            (privilegeSet, new ExpandedName [] { new ExpandedName ("DAV:", "privilege") }))
        {
            final
                Element [] elements = be.re.xml.Util.selectElements (privilege);

            if (elements.length == 1)
            {
                final
                    String description = be.re.webdav.Util.getPrivilegeDescription (elements [0]);

                if (description != null)
                {
                    result.add (description);
                }
            }
        }

        return (String [])result.toArray (new String [0]);
    }

    /***********************************************************************/

    private static
    Properties
        getWebDAVInfo
            (URL url)
                throws Exception
    {
        final
            Client                                          client          = new Client();
        final
            Properties                                      result          = new Properties();

        // Properties asked of every resource; non-collections add three content properties below.
        ExpandedName []                                     propertyNames   =
        {
            new ExpandedName ("DAV:", "auto-version"),
            new ExpandedName ("DAV:", "checked-in"),
            new ExpandedName ("DAV:", "checked-out"),
            new ExpandedName ("DAV:", "comment"),
            new ExpandedName ("DAV:", "creationdate"),
            new ExpandedName ("DAV:", "creator-displayname"),
            new ExpandedName ("DAV:", "current-user-privilege-set"),
            new ExpandedName ("DAV:", "displayname"),
            new ExpandedName ("DAV:", "getlastmodified"),
            new ExpandedName ("DAV:", "owner")
        };

        // Collections are not asked for language, length or type. They get the folder label
        // directly, and a later getcontenttype value would overwrite it.
        if (!url.toString().endsWith ("/"))
        {
            propertyNames =
                Array.append
                (
                    Array.append
                    (
                        Array.append
                        (
                            propertyNames,
                            new ExpandedName ("DAV:", "getcontentlanguage")
                        ),
                        new ExpandedName ("DAV:", "getcontentlength")
                    ),
                    new ExpandedName ("DAV:", "getcontenttype")
                );
        }
        else
        {
            result.setProperty ("format", Util.getResource ("label_folder"));
        }

        final
            Client.Response response =
                client.propfindSpecific (url, propertyNames, "0");

        // A PROPFIND answers with 207 Multi-Status. Anything else is reported, and null tells main
        // to show no dialog.
        if (response.getStatusCode() != 207)
        {
            Util.report (url, response);

            return null;
        }

        try
        {
            be.re.webdav.Util.readPropertyList
                (
                    url,
                    response,
                    new be.re.webdav.Util.PropertyHandler()
                    {
                        public
                        boolean
                            handle
                                (URL href, Element [] properties, int status)
                                    throws IOException
                        {
                            // Only properties with status 200 are mapped. The request URL, not
                            // href, is passed on; with depth 0 only the resource itself is
                            // described.
                            if (status == 200)
                            {
                                for (int I = 0; I < properties.length; I++)
                                {
                                    setProperty (client, url, result, properties [I]);
                                }
                            }

                            return true;
                        }
                    },
                    true
                );
        }
        catch (Exception x)
        {
            // Parse failures are reported and yield null, like a bad status; the response is still
            // closed in finally.
            Util.report (url, x);

            return null;
        }
        finally
        {
            response.close();
        }

        // Fetched after the PROPFIND response is closed. When getLabels returns null, no labels
        // key is set.
        final
            String []                                       labels          = Util.getLabels (client, url);

        if (labels != null)
        {
            result.setProperty ("labels", be.re.util.Util.list (labels, ", "));
        }

        // Lock owners are looked up only for non-collection URLs.
        if (!url.toString().endsWith ("/"))
        {
            setLock (client, url, result);
        }

        return result;
    }

    /***********************************************************************/

    public static
    void
        main
            (String [] args)
                throws Exception
    {
        // Exactly one argument is accepted.
        if (args.length != 1)
        {
            Util.report (null, Util.getResource ("err_one_url"), true);
            return;
        }

        final
            ResourceBundle bundle = ResourceBundle.getBundle ("be.re.webdav.cmd.res.Res");
        final
            URL url = Util.asView (new URL (args [0]));

        // Only file, http and https protocols are supported; anything else is reported as not
        // implemented.
        if (!"file".equals (url.getProtocol()) &&
                !"http".equals (url.getProtocol()) &&
                !"https".equals (url.getProtocol()))
        {
            Util.report (null, Util.getResource ("err_not_implemented"), true);
            return;
        }

        try
        {
            // The busy state is cleared in finally, even when gathering the information throws.
            Service.startBusy();

            if ("file".equals (url.getProtocol()))
            {
                be.re.gui.util.Util.showFields
                (
                    GetInfo.class.getResource ("res/get_info_file.html"),
                    getFileInfo (be.re.net.Util.urlToFile (url)),
                    bundle,
                    Service.getCurrentFrame()
                );
            }
            else
            {
                final
                    Properties properties = getWebDAVInfo (url);

                // Null means an error was already reported, so no dialog is shown.
                if (properties != null)
                {
                    be.re.gui.util.Util.showFields
                    (
                            GetInfo.class.getResource ("res/get_info_webdav.html"),
                            properties,
                            bundle,
                            Service.getCurrentFrame()
                    );
                }
            }
        }
        finally
        {
            Service.endBusy();
        }
    }

    /***********************************************************************/

    private static
    void
        setAutoVersion
            (Properties properties, Element property)
    {
        final
            Element [] elements = be.re.xml.Util.selectElements (property);

        // The value must be a single child element, whose local name is mapped to a display name.
        // With no child or several children, the key stays unset.
        if (elements.length == 1)
        {
            properties.setProperty
                (
                    "auto-version",
                    be.re.webdav.Util.getAutoVersionValueDisplayName (elements [0].getLocalName())
                );
        }
    }

    /***********************************************************************/

    private static
    void
        setLock
            (Client client, URL url, Properties properties)
                throws IOException
    {
        final
            Client.Lock [] locks = client.getLocks (url);

        if (locks.length > 0)
        {
            // The TreeSet drops duplicates and sorts, so owners "b", "a", "b" are shown as "a, b".
            final
                Set owners = new TreeSet();

            for (int I = 0; I < locks.length; I++)
            {
                owners.add (locks [I].owner);
            }

            String                                          owner           = "";
            final
                Iterator                                        I               = owners.iterator();

            while (I.hasNext())
            {
                // The separator is added only before the second and later owners.
                owner += (owner.equals ("") ? "" : ", ") + I.next();
            }

            properties.put ("locked", owner);
        }
    }

    /***********************************************************************/

    private static
    void
        setProperty
            (Client client, URL url, Properties properties, Element property)
                throws IOException
    {
        final
            String                                          name            = property.getLocalName();

        // Dispatches on the local name only; the request asked for DAV: names, and any unlisted
        // name is ignored.
        if ("auto-version".equals (name))
        {
            setAutoVersion (properties, property);
        }
        else if ("checked-in".equals (name))
        {
            // checked-in and checked-out both write the same key: a checked-in resource shows no,
            // and a checked-out one shows yes.
            properties.setProperty ("checked-out", Util.getResource ("label_no"));
        }
        else if ("checked-out".equals (name))
        {
            properties.setProperty ("checked-out",  Util.getResource ("label_yes"));
        }
        else if ("comment".equals (name))
        {
            properties.setProperty ("comment", be.re.xml.Util.getText (property));
        }
        else if ("creationdate".equals (name))
        {
            // creationdate is parsed as a timestamp string, while getlastmodified below is parsed
            // as an HTTP date.
            properties.setProperty ("created", formatDate (be.re.util.Util.parseTimestamp ((be.re.xml.Util.getText (property)))));
        }
        else if ("creator-displayname".equals (name))
        {
            properties.setProperty ("creator", be.re.xml.Util.getText (property));
        }
        else if ("current-user-privilege-set".equals (name))
        {
            properties.setProperty ("privileges", be.re.util.Util.list (getPrivileges (property), ", "));
        }
        else if ("displayname".equals (name))
        {
            properties.setProperty ("title", be.re.xml.Util.getText (property));
        }
        else if ("getcontentlanguage".equals (name))
        {
            properties.setProperty
                (
                    "language",
                    be.re.util.Util.getLocale (be.re.xml.Util.getText (property)).getDisplayLanguage (Locale.getDefault())
                );
        }
        else if ("getcontentlength".equals (name))
        {
            // The text is parsed as a long, so a non-numeric value throws NumberFormatException.
            properties.setProperty ("length", getLength (Long.parseLong (be.re.xml.Util.getText (property))));
        }
        else if ("getcontenttype".equals (name))
        {
            final
                String          contentType = be.re.xml.Util.getText (property);
            final
                String          label = MimeType.getMimeTypeLabel (contentType);

            properties.setProperty ("format", label != null ? label : contentType);
        }
        else if ("getlastmodified".equals (name))
        {
            properties.setProperty ("last_modified", formatDate (be.re.net.Util.httpDate (be.re.xml.Util.getText (property))));
        }
        else if ("owner".equals (name))
        {
            // Shows the unescaped last path segment of the owner text. For example,
            // "/principals/users/editor%20one" gives "editor one".
            properties.setProperty
                (
                    "owner",
                    be.re.net.Util.unescapeUriSpecials
                        (be.re.util.Util.getLastPathSegment (be.re.xml.Util.getText (property)))
                );
        }
    }

    /***********************************************************************/
}
