/*
 * Opens the activity, meta, principal, version-history or view collections of one URL. The first
 * argument picks the kind and the second is the URL. A single collection opens directly. Otherwise
 * the collections fill a selection dialog, and each chosen one opens as a new page.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.SimpleFormDialog;
import be.re.webdav.Client;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;

public class Collections
{
    public static void main(String[] arguments) throws Exception
    {
        ResourceBundle bundle;
        Client client;
        URL[] collections;

        // The kind is checked first, so an unknown or missing kind prints usage before the
        // argument count is tested.
        if (arguments.length < 1 || !("meta".equals(arguments[0]) ||
            "activities".equals(arguments[0]) || "principals".equals(arguments
            [0]) || "version-histories".equals(arguments[0]) || "views"
            .equals(arguments[0])))
        {
            System.err.println("Usage be.re.webdav.cmd.Collections activities|meta" +
                "|principals|version-histories|views URL");

            return;
        }

        if (arguments.length != 2)
        {
            Util.report(null, Util.getResource("err_one_url"), true);
            return;
        }

        bundle = ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
        client = new Client();

        try
        {
            Service.startBusy();
            // "meta" is the only kind not tested here, so it reaches getMetaCollections through
            // the last branch.
            collections = ("activities".equals(arguments[0])) ?
                client.getActivityCollections(new URL(arguments[1])) :
                ("principals".equals(arguments[0])) ?
                client.getPrincipalCollections(new URL(arguments[1])) :
                ("version-histories".equals(arguments[0])) ?
                client.getVersionHistoryCollections(new URL(arguments[1])) :
                ("views".equals(arguments[0])) ?
                client.getViewCollections(new URL(arguments[1])) :
                client.getMetaCollections(new URL(arguments[1]));
        }
        catch (Exception x)
        {
            be.re.util.Util.printStackTrace(x);
            Util.report(new URL(arguments[1]), x);

            return;
        }
        finally
        {
            Service.endBusy();
        }

        // Only exactly one collection skips the dialog, so zero collections still show the dialog
        // with an empty list.
        if (collections.length == 1)
        {
            Service.openNewPage(collections[0]);
            return;
        }

        Document form;

        form = be.re.xml.Util.getDocumentBuilder(null, false).parse
            (Collections.class.getResource("forms/collections.xml").toString());
        be.re.gui.form.Util.populateSelection(form, "urls",
            be.re.gui.form.Util.createOptions(collections));

        Map fields;

        // The dialog title key is "title_" followed by the kind, e.g. "title_views".
        fields = new SimpleFormDialog(Service.getCurrentFrame(),
            bundle.getString("title_" + arguments[0]), form, false, bundle)
                .getFields();

        if (fields != null && fields.get("urls") != null)
        {
            Object[] values;

            values = (Object[]) fields.get("urls");

            for (int i = 0; i < values.length; i++)
            {
                Service.openNewPage(new URL((String) values[i]));
            }
        }
    }
}
