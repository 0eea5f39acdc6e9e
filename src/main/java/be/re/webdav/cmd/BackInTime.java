/*
 * Points a time-based view at a moment in the past and opens the current resource through it. main
 * collects the time views from the server's view collections and lets the user pick one when there
 * are several. It then sets the view's rule to the current time, maps the URL into the view, opens
 * that page, and finally asks for a time or takes a version's last-modified date and sets the rule
 * again. setTime edits the first rule in place, and main passes the same rules array to both
 * updates.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.Option;
import be.re.gui.form.SimpleFormDialog;
import be.re.webdav.Client;
import be.re.xml.ExpandedName;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BackInTime
{
    private static URL createViewUrl(URL url) throws Exception
    {
        String string = url.toString();

        return (string.endsWith("/")) ? new URL(string.substring(0,
            string.length() - 1)) : url;
    }

    /**
     * Returns the path before the first "/view/", e.g. "/ctx/view/v" gives "/ctx". The path must
     * contain "/view/", otherwise substring throws.
     */
    private static String getContextPath(URL view)
    {
        String path;

        path = view.getPath();

        return path.substring(0, path.indexOf("/view/"));
    }

    /**
     * Joins the time views from every view collection of the URL, in collection order.
     */
    private static View[] getTimeViews(Client client, URL url) throws Exception
    {
        try
        {
            Service.startBusy();

            URL[] collections;
            List rv;

            collections = client.getViewCollections(url);
            rv = new ArrayList();

            for (int i = 0; i < collections.length; i++)
            {
                rv.addAll(getTimeViewsInCollection(client, collections[i]));
            }

            return (View[]) rv.toArray(new View[0]);
        }
        finally
        {
            Service.endBusy();
        }
    }

    /**
     * Sends a depth-1 PROPFIND for rule-set and displayname. A non-207 status is reported and
     * yields an empty list. Other exceptions are printed and reported rather than thrown, so a
     * failing collection just contributes nothing. The response is closed in finally when it was
     * obtained.
     */
    private static List getTimeViewsInCollection(Client client, final URL url)
        throws Exception
    {
        final List rv;
        Client.Response response = null;

        rv = new ArrayList();

        try
        {
            response = client.propfindSpecific(url, new
                ExpandedName[]
                {
                    new ExpandedName("urn:be-re:dav", "rule-set"),
                    new ExpandedName("DAV:", "displayname")
                }, "1");

            if (response.getStatusCode() != 207)
            {
                Util.report(url, response);

                return rv;
            }

            be.re.webdav.Util.readPropertyList(url, response, new
                be.re.webdav.Util.PropertyHandler()
            {
                public boolean handle(URL href, Element[] properties, int
                    statusCode)
                {
                    // Only members whose two requested properties both came back with status 200
                    // are considered.
                    if (statusCode == 200 && properties.length == 2)
                    {
                        String displayName;
                        View.Rule[] rules;

                        displayName = null;
                        rules = null;

                        for (int i = 0; i < properties.length; i++)
                        {
                            if ("DAV:".equals(properties[i]
                                .getNamespaceURI()) && "displayname"
                                .equals(properties[i].getLocalName()))
                            {
                                displayName = properties[i].getTextContent();
                            }
                            else if ("urn:be-re:dav".equals(properties[i]
                                .getNamespaceURI()) && "rule-set"
                                .equals(properties[i].getLocalName()))
                            {
                                rules = View.getRules(properties[i]);
                            }
                        }

                        // A member counts as a time view when it has exactly one rule and either
                        // that rule is "latest" with a time set, or the display name ends in
                        // "_time". && binds tighter than ||.
                        if (displayName != null && rules != null && rules
                            .length == 1)
                        {
                            if ("latest".equals(rules[0].label) && rules[0]
                                .time != null || displayName.endsWith
                                ("_time"))
                            {
                                try
                                {
                                    rv.add(new View(createViewUrl(href),
                                        displayName));
                                }
                                catch (Exception x)
                                {
                                    // createViewUrl can throw a checked Exception, so it is
                                    // rethrown unchecked from inside the handler.
                                    throw new RuntimeException(x);
                                }
                            }
                        }
                    }

                    return true;
                }
            }, true);
        }
        catch (Exception x)
        {
            be.re.util.Util.printStackTrace(x);
            Util.report(url, x);
        }
        finally
        {
            if (response != null)
            {
                response.close();
            }
        }

        return rv;
    }

    public static void main(String[] arguments) throws Exception
    {
        final URL url;
        URL selected;
        ResourceBundle bundle;
        Client client;
        View[] views;

        if (arguments.length != 1)
        {
            Util.report(null, Util.getResource("err_one_url"), true);
            return;
        }

        bundle = ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
        client = new Client();
        url = new URL(arguments[0]);
        views = getTimeViews(client, url);

        if (views.length == 0)
        {
            Util.report(url, bundle.getString("err_no_time_views"), true);
            return;
        }

        // A single time view is used without asking.
        selected = (views.length == 1) ? views[0].url : selectView(views,
            bundle);

        if (selected == null)
        {
            return;
        }

        // Copies the user info of the argument URL onto the chosen view URL so the same
        // credentials are used.
        selected = be.re.net.Util.setUserInfo(createViewUrl(selected), url
            .getUserInfo());

        try
        {
            Service.startBusy();

            final URL view;
            View.Rule[] rules;
            final URL newView;
            final URL urlToMatch;
            boolean isVersion;

            rules = View.getRules(selected, client);

            // The view is first set to the current time. If setRules reports failure, nothing is
            // opened.
            if (!setTime(client, selected, rules, System
                .currentTimeMillis()))
            {
                return;
            }

            isVersion = be.re.webdav.Util.isVersion(url);
            // For a version URL the mapping uses the current page instead, and if there is no
            // current page the command stops.
            urlToMatch = isVersion ? Service.getCurrentPageUrl() : url;

            if (isVersion && urlToMatch == null)
            {
                return;
            }

            view = Util.getView(urlToMatch, Util.getAllViews(client,
                urlToMatch));

            String commonPrefix;

            // If urlToMatch lies in a view, the part after that view URL is kept. Otherwise the
            // part after the prefix it shares with the selected view is kept. That remainder is
            // appended to the selected view after a "/".
            commonPrefix = (view != null) ?
                view.toString() :
                Util.findCommonPrefix(selected.toString(), urlToMatch
                .toString());
            newView = new URL(selected.toString() + "/" + urlToMatch
                .toString().substring(commonPrefix.length()));

            Service.openNewPage(newView);
            selectTime(client, selected, rules, newView, isVersion ? url :
                null, bundle);
        }
        finally
        {
            Service.endBusy();
        }
    }

    /**
     * For a version, the time is its getlastmodified HTTP date. Otherwise it comes from the
     * back_in_time form, and a cancelled or empty form leaves -1. At -1 the view stays at the
     * current time set by main. Otherwise the rule is updated and the opened page refreshed.
     */
    private static void selectTime(Client client, URL view,
        View.Rule[] rules, final URL url, final URL version, ResourceBundle
        bundle) throws Exception
    {
        long time;

        time = -1;

        if (version != null)
        {
            time = be.re.net.Util.httpDate(client.getSimpleLiveProperty
                (version, "getlastmodified"));
        }
        else
        {
            Map fields;

            fields = new SimpleFormDialog(Service.getCurrentFrame(),
                bundle.getString("title_go_back_in_time"), be.re
                .xml.Util.getDocumentBuilder(null, false).parse
                (BackInTime.class.getResource("forms/back_in_time.xml")
                 .toString()), false, bundle, BackInTime.class.getResource
                (bundle .getString("help_back_in_time")), Uivi
                .getHelpMenuBar()).getFields();

            if (fields != null)
            {
                Object[] values;

                values = (Object[]) (fields.get("time"));

                if (values != null && values.length == 1)
                {
                    time = ((Date) values[0]).getTime();
                }
            }
        }

        if (time != -1)
        {
            setTime(client, view, rules, time);
            Service.refresh(url);
        }
    }

    /**
     * Sorts the views in place by display name, ignoring case, and offers them with their URL
     * string as option value. Returns null when the dialog is cancelled or does not yield exactly
     * one selection.
     */
    private static URL selectView(View[] views, ResourceBundle bundle)
        throws Exception
    {
        final Document form;
        Option[] options;
        Map fields;

        form = be.re.xml.Util.getDocumentBuilder(null, false).parse
            (BackInTime.class.getResource("forms/use_view.xml").toString());
        options = new Option[views.length];
        Arrays.sort(views, new Comparator()
        {
            public int compare(Object object1, Object object2)
            {
                return ((View) object1).displayName.compareToIgnoreCase
                    (((View) object2).displayName);
            }
        });

        for (int i = 0; i < options.length; i++)
        {
            options[i] = new Option(views[i].url.toString(), views[i].displayName,
                false);
        }

        be.re.gui.form.Util.populateSelection(form, "views", options);
        fields = new SimpleFormDialog(Service.getCurrentFrame(), bundle
            .getString("title_use_time_view"), form, false, bundle,
            BackInTime.class.getResource(bundle
            .getString("help_use_time_view")), Uivi.getHelpMenuBar()).
            getFields();

        if (fields != null && fields.get("views") != null)
        {
            Object[] urls;

            urls = (Object[]) fields.get("views");

            return (urls.length == 1) ? new URL((String) urls[0]) : null;
        }

        return null;
    }

    /**
     * Rewrites only rules[0], on the caller's array: both activities become the context path +
     * "/act/main", the label becomes "latest" and the time becomes a timestamp of the given
     * milliseconds. An absolute rule URL is reduced to its path. The result is View.setRules's
     * success flag.
     */
    private static boolean setTime(Client client, URL view, View.Rule[]
        rules, long time) throws Exception
    {
        try
        {
            Service.startBusy();

            rules[0].activity = getContextPath(view) + "/act/main";
            rules[0].checkOutActivity = getContextPath(view) + "/act/main";
            rules[0].label = "latest";
            rules[0].time = be.re.util.Util.createTimestamp(time);

            if (be.re.net.Util.isUrl(rules[0].url))
            {
                rules[0].url = new URL(rules[0].url).getPath();
            }

            return View.setRules(view, client, rules);
        }
        finally
        {
            Service.endBusy();
        }
    }
}
