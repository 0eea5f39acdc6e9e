/*
 * Checks in the chosen resources, optionally including checked-out members found under them, and
 * stores a comment on each new version. main gets the comment and depth from the checkin form and
 * then calls checkin, which is package-visible and returns whether every step succeeded. Protocol
 * failures are reported per resource and do not stop the others.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.SimpleFormDialog;
import be.re.net.ProtocolException;
import be.re.webdav.Client;
import be.re.xml.ExpandedName;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class Checkin
{
    /**
     * At depth "0" the given URLs are checked in as they are. Otherwise each URL is searched with
     * a PROPFIND at that depth. The TreeSet sorts the URLs and drops duplicates, so a resource
     * reached from two selections is checked in once.
     */
    static boolean checkin(Client client, String[] urls, String comment,
        String depth) throws Exception
    {
        Set checkedOut;
        boolean errors;

        checkedOut = new TreeSet();

        if ("0".equals(depth))
        {
            checkedOut.addAll(Arrays.asList(urls));
        }
        else
        {
            for (int i = 0; i < urls.length; i++)
            {
                checkedOut.addAll(getCheckedOut(client, new URL(urls[i]),
                    depth));
            }
        }

        errors = false;

        for (Iterator j = checkedOut.iterator(); j.hasNext();)
        {
            String newVersion;
            URL url;

            url = new URL((String) j.next());

            try
            {
                newVersion = client.checkin(url, false, false);
                Uivi.refreshIndividually(url);
                Util.report(url, be.re.webdav.Util.getReasonPhrase("CHECKIN",
                    201), false);

                if (newVersion != null && comment != null)
                {
                    try
                    {
                        // The new version's location is resolved against the resource URL and the
                        // user info is copied over, so the comment is written with the same
                        // credentials.
                        client.setSimpleLiveProperty(url.getUserInfo() != null
                            ? be.re.net.Util.setUserInfo(new URL(url,
                            newVersion), url.getUserInfo()) :
                            new URL(url, newVersion), "comment", comment);
                    }
                    catch (ProtocolException x)
                    {
                        be.re.util.Util.printStackTrace(x);
                        Util.report(url, x);
                        errors = true;
                    }
                }
            }
            catch (ProtocolException x)
            {
                // Only ProtocolException is caught here, and any other exception leaves checkin
                // and skips the remaining resources.
                Util.report(url, x);
                errors = true;
            }
        }

        return !(errors);
    }

    /**
     * Collects the members that return DAV:checked-out with status 200 and re-attaches the request
     * URL's user info to each href. A non-207 status is reported and yields an empty set. The
     * response is closed by try-with-resources.
     */
    private static Set getCheckedOut(Client client, final URL url, String
        depth) throws Exception
    {
        final Set result;

        try
        (
            Client.Response response = client.propfindSpecific(url, new
                ExpandedName[] { new ExpandedName("DAV:", "checked-out")},
                depth)
        )
        {
            result = new HashSet();

            if (response.getStatusCode() != 207)
            {
                Util.report(url, response);

                return new HashSet();
            }

            be.re.webdav.Util.readPropertyList(url, response,
                new be.re.webdav.Util.PropertyHandler()
            {
                public boolean handle(URL href, Element[] properties, int
                    statusCode) throws IOException
                {
                    if (statusCode == 200 && properties.length == 1)
                    {
                        result.add(url.getUserInfo() != null ? be.re.net.Util
                            .setUserInfo(href, url.getUserInfo()).toString() :
                            href.toString());
                    }

                    return true;
                }
            }, true);
        }

        return result;
    }

    public static void main(String[] arguments) throws Exception
    {
        ResourceBundle bundle;
        Map fields;

        if (arguments.length == 0)
        {
            Util.report(null, Util.getResource("err_no_selection"), true);
            return;
        }

        bundle = ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
        fields = new SimpleFormDialog(Service.getCurrentFrame(), bundle
            .getString("title_checkin"), be.re.xml.Util.getDocumentBuilder(null,
            false).parse(Checkin.class.getResource("forms/checkin.xml")
            .toString()), false, bundle, Checkin.class.getResource(bundle
            .getString("help_checkin")), Uivi.getHelpMenuBar()).getFields();

        // Nothing happens when the dialog is cancelled or has no depth.
        if (fields == null || fields.get("depth") == null)
        {
            return;
        }

        Client client;

        client = new Client();

        try
        {
            Uivi.startBusy();
            // The comment is optional and passed as null when absent, in which case no comment is
            // written.
            checkin(client, arguments, fields.get("comment") != null ?
                (String) (((Object[]) fields.get("comment"))[0]) : null,
                (String) (((Object[]) fields.get("depth"))[0]));
        }
        finally
        {
            Uivi.endBusy();
        }
    }
}
