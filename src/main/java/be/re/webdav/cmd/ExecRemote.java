/*
 * Opens a local file or a remote WebDAV resource in an external application through the platform
 * service, optionally with an explicit action or a user-chosen content type. For http and https
 * URLs, main first decides whether the copy may be edited: it checks the read-only type list, the
 * server's privileges and version state, and tries to take a lock. It then downloads the body into
 * a temporary file, which it either marks read-only or registers with the WebDAV monitor along
 * with the lock. After the launch call returns, the monitor entry is removed only if that call
 * lasted more than a minute. Any other argument is turned into a URL and launched directly.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.Option;
import be.re.gui.form.SimpleFormDialog;
import be.re.gui.util.YesOrNo;
import be.re.io.ReplaceLineEndOutputStream;
import be.re.io.StreamConnector;
import be.re.util.MimeType;
import be.re.webdav.Client;
import be.re.xml.ExpandedName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public
class
    ExecRemote
{
    /**
     * Content-type prefixes for formats that are never opened for editing. Matching uses
     * startsWith, so the bare major types "audio", "image" and "video" cover every subtype of
     * those.
     */
    private static final String[] READ_ONLY_TYPES =
    {
        "application/pdf",
        "application/mpeg4-generic",
        "application/postscript",
        "application/vnd.ms-powerpoint.slideshow",
        "application/vnd.ms-powerpoint.slideshow.macroEnabled.12",
        "application/vnd.openxmlformats-officedocument.presentationml.slideshow",
        "application/vnd.rn-realmedia",
        "application/x-bzip2",
        "application/x-compress",
        "application/x-cpio",
        "application/x-debian-package",
        "application/x-dvi",
        "application/x-gtar",
        "application/x-gunzip",
        "application/x-gzip",
        "application/x-java-archive",
        "application/x-shockwave-flash",
        "application/x-tar",
        "application/zip",
        "application/epub+zip",
        "audio",
        "image",
        "video"
    };

    /***********************************************************************/

    private static
    boolean
        canWrite
            (Element privilegeSet)
    {
        // True when the set holds a DAV: privilege element with a write, write-content or all
        // child. Each lookup follows a two-step path, so for example a privilege element wrapping
        // a write element is enough; read alone gives false.
        return
            be.re.xml.Util.selectElement
                (
                    privilegeSet,
                    new ExpandedName [] { new ExpandedName ("DAV:", "privilege"),
                    new ExpandedName ("DAV:", "write") }
                )
                    != null
            ||
            be.re.xml.Util.selectElement
                    (
                        privilegeSet,
                        new ExpandedName [] { new ExpandedName ("DAV:", "privilege"),
                        new ExpandedName ("DAV:", "write-content") }
                    )
                        != null
            ||
            be.re.xml.Util.selectElement
                    (
                        privilegeSet,
                        new ExpandedName [] { new ExpandedName ("DAV:", "privilege"),
                        new ExpandedName ("DAV:", "all") }
                    )
                        != null;
    }

    /***********************************************************************/

    private static
    String
        getType
            ()
                throws Exception
    {
        // Builds the type selection form from a bundled XML template, shows it as a dialog and
        // returns the chosen MIME type string.
        final
            ResourceBundle bundle = ResourceBundle.getBundle ("be.re.webdav.cmd.res.Res");
        final
            Document form =
                be.re.xml.Util.getDocumentBuilder (null, false)
                    .parse (ExecRemote.class.getResource ("forms/type_selector.xml").toString());
        final
            MimeType.LabeledMimeType [] types = MimeType.getKnownLabeledMimeTypes();
        final
            Option [] options = new Option [types.length];

        // Sorts by label, ignoring case, so the selection list is alphabetical for the user.
        Arrays.sort (types, new Comparator() { public int compare (Object o1, Object o2) {
            return ((MimeType.LabeledMimeType)o1).getLabel()
                .compareToIgnoreCase (((MimeType.LabeledMimeType)o2).getLabel()); } });

        for (int I = 0; I < options.length; I++)
        {
            // Each option carries the first MIME type of its labeled entry as its value and the
            // label as its text, so an entry with several types is offered only under its first
            // one.
            options [I] = new Option (types [I].getMimeTypes() [0], types [I].getLabel(), false);
        }

        be.re.gui.form.Util.populateSelection (form, "mime_type", options);

        final
            Map fields =
                new SimpleFormDialog
                    (
                        Service.getCurrentFrame(),
                        bundle.getString ("title_choose_mime_type"),
                        form,
                        false,
                        bundle,
                        ExecRemote.class.getResource (bundle.getString ("help_open_as")),
                        Uivi.getHelpMenuBar()
                    )
                        .getFields();

        // The field value is an Object array of selected values, and only its first element is
        // used. Null is returned when the dialog gives no fields, no mime_type entry or an empty
        // selection, and main then stops.
        return
            fields != null && fields.get ("mime_type") != null && ((Object [])fields.get ("mime_type")).length != 0 ?
                (String)((Object [])fields.get ("mime_type")) [0] :
                null;
    }

    /***********************************************************************/

    private static
    boolean
        isReadOnly
            (URL url, Client client)
                throws Exception
    {
        // The name-based type is checked first and needs no network call. An unknown name defaults
        // to application/octet-stream, which matches no prefix, so the server check below still
        // runs.
        if (isReadOnly (java.util.Objects.toString
            (MimeType.getContentTypeFromName (url.toString()), "application/octet-stream")))
        {
            return true;
        }

        // One-element array so the anonymous handler can record the outcome in a final local.
        final
            boolean [] readOnly = new boolean [1];
        // Depth "0" limits the PROPFIND to the resource itself, without members.
        final
            Client.Response response =
                client.propfindSpecific
                    (
                        url,
                        new ExpandedName []
                        {
                            new ExpandedName ("DAV:", "current-user-privilege-set"),
                            new ExpandedName ("DAV:", "version-name")
                        },
                        "0"
                    );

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
                                (URL url, Element [] properties, int status)
                                    throws IOException
                        {
                            // Only properties reported with status 200 count, so a resource that
                            // has no version-name (reported with another status) stays writable.
                            if (status == 200)
                            {
                                for (int I = 0; I < properties.length; I++)
                                {
                                    // && binds tighter than ||, so any version-name present makes
                                    // the resource read-only. A privilege set does so only when
                                    // canWrite finds none of write, write-content and all.
                                    if ("version-name".equals (properties [I].getLocalName()) ||
                                            "current-user-privilege-set".equals (properties [I].getLocalName()) &&
                                            !canWrite (properties [I]))
                                    {
                                        readOnly [0] = true;

                                        return false;
                                    }
                                }
                            }

                            return true;
                        }
                    },
                    false
                );

                    return readOnly [0];
        }
        finally
        {
            // Closed in finally so the connection is released even when parsing throws.
            response.close();
        }
    }

    /***********************************************************************/

    private static
    boolean
        isReadOnly
            (String contentType)
    {
        // Prefix test against READ_ONLY_TYPES. For example, "image/png" starts with "image" and
        // gives true, while "text/plain" matches no entry and gives false.
        for (int I = 0; I < READ_ONLY_TYPES.length; I++)
        {
            if (contentType.startsWith (READ_ONLY_TYPES [I]))
            {
                return true;
            }
        }

        return false;
    }

    /***********************************************************************/

    public static
    void
        main
            (String [] args)
                throws Exception
    {
        // Set from the -a option and passed unchanged to Service.launch.
        String                                              action          = null;
        boolean                                             chooseType      = false;
        boolean                                             forceReadWrite  = false;
        String                                              url             = null;

        // "-a" consumes the next argument; a trailing "-a", an unknown option or no URL prints the
        // usage. Only one URL is accepted.
        for (int I = 0; I < args.length; I++)
        {
            if ("-a".equals (args [I]))
            {
                if (I == args.length - 1)
                {
                    usage();
                    return;
                }

                I++;
                action = args [I];
            }
            else if ("-t".equals (args [I]))
            {
                chooseType = true;
            }
            else if ("-rw".equals (args [I]))
            {
                forceReadWrite = true;
            }
            else if (args [I].startsWith ("-"))
            {
                usage();
                return;
            }
            else if (url != null)
            {
                // A second bare argument is reported as an error and ends the command.
                Util.report (null, Util.getResource ("err_one_url"), true);
                return;
            }
            else
            {
                url = args [I];
            }
        }

        if (url == null)
        {
            usage();
            return;
        }

        final
            Client                                          client          = new Client();
        // Only http and https URLs take the WebDAV path with type checks, locking and a temporary
        // copy. Other URLs and plain file paths are launched directly.
        final
            boolean                                         davResource     =
                be.re.net.Util.isUrl (url) && (url.startsWith ("http:") || url.startsWith ("https:"));
        String                                              language        = null;
        String                                              lock            = null;
        String                                              mimeType        = null;
        boolean                                             readOnly        = false;
        URL                                                 selection       = null;
        File                                                tmp             = null;
        String                                              type            = null;

        // With -t the user picks the type before any network call; a null choice ends the command.
        if (chooseType)
        {
            type = getType();

            if (type == null)
            {
                return;
            }
        }

        if (davResource)
        {
            Client.Response response = null;

            try
            {
                Service.startBusy();

                // Parsed as forceReadWrite || (type == null && !isReadOnly(...)). So -rw skips
                // every check, a chosen type always gives a read-only copy unless -rw is given,
                // and the server is queried only when neither flag decides the matter.
                if (forceReadWrite || type == null && !isReadOnly (new URL (url), client))
                {
                    lock = Util.tryToLock (new URL (url), client);

                    // When tryToLock returns "locked", the user is asked whether to open a
                    // read-only copy. The assignment inside the condition records the answer: yes
                    // sets readOnly and continues, and no ends the command.
                    if ("locked".equals (lock) && !(readOnly =
                        new YesOrNo (MessageFormat.format (Util.getResource ("msg_read_only"),
                                    be.re.net.Util.unescapeUriSpecials (new URL (url).getFile()))).ask()))
                    {
                        return;
                    }

                    Service.refreshIndividually (new URL (url));
                }
                else
                {
                    readOnly = true;
                }

                response =
                    client.get
                        (
                            type != null ? new URL (be.re.net.Util.stripQuery (url) + "?type=" + type) : new URL (url),
                            type != null ? new String [] { type } : new String [0],
                            new String [0],
                            null
                        );

                // A non-200 status is reported and selection stays null, so nothing is launched
                // below.
                if (response.getStatusCode() != 200)
                {
                    Util.report (new URL (url), response);
                }
                else
                {
                    // Headers map to arrays of values, and only the first Content-Type and
                    // Content-Language are kept.
                    if (response.getHeaders().get ("Content-Type").length > 0)
                    {
                        mimeType = response.getHeaders().get ("Content-Type") [0];
                    }

                    if (response.getHeaders().get ("Content-Language").length > 0)
                    {
                        language = response.getHeaders().get ("Content-Language") [0];
                    }

                    final
                        InputStream body = response.getBody();

                    // Without a body or a content type there is nothing to open; the finally block
                    // still ends the busy state and closes the response.
                    if (body == null || mimeType == null)
                    {
                        return;
                    }

                    // Bodies of text types are written through ReplaceLineEndOutputStream, and all
                    // other types are copied byte for byte.
                    tmp = Util.createTempFileFromRemote (url, response, mimeType);

                    StreamConnector.copy
                        (
                            body,
                            mimeType.startsWith ("text") ?
                                        new ReplaceLineEndOutputStream (new FileOutputStream (tmp)) :
                                        new FileOutputStream (tmp)
                        );

                    selection = be.re.net.Util.fileToUrl (tmp);
                }
            }
            finally
            {
                // Runs on every exit from the try, including the early returns above.
                Service.endBusy();

                if (response != null)
                {
                    response.close();
                }
            }
        }
        else
        {
            // An argument that is not a URL is taken as a local file path.
            selection = be.re.net.Util.isUrl (url) ? new URL (url) : be.re.net.Util.fileToUrl (new File (url));
        }

        // Null only when the WebDAV download did not produce a file.
        if (selection == null)
        {
            return;
        }

        if (davResource)
        {
            // A read-only copy gets the file system read-only flag. A writable copy is registered
            // with the monitor along with its URL, type, language and the lock result from above.
            if (readOnly)
            {
                tmp.setReadOnly();
            }
            else
            {
                Service.addToWebDAVMonitor (new URL (url), tmp, mimeType, language, lock);
            }
        }

        // Taken just before the launch so the check below can measure how long the launch call
        // blocked.
        final
            long                                            timestamp       = System.currentTimeMillis();

        Service.launch (selection, action, false);

        // If the runtime is too short to have started the external
        // application, we don't stop the monitor.

        if
        (
            davResource && !readOnly &&
            Service.isWebDAVMonitored (new URL (url)) &&
            System.currentTimeMillis() - timestamp > 60000
        )
        {
            Service.removeFromWebDAVMonitor (new URL (url), false);
        }
    }

    /***********************************************************************/

    private static
    void
        usage()
    {
        // Prints only; callers return afterwards, so no exit status is set.
        System.err.println ("Usage: be.re.webdav.cmd.ExecRemote [-a action] [-t] URL");
    }

    /***********************************************************************/
}
