/*
 * Asks in a form for a label and a depth, then adds that label to each resource named by the
 * arguments through Client.addLabel. For each URL the view is refreshed, then the response is
 * reported and closed. Nothing is sent when the dialog gives no fields or lacks a label or depth,
 * and the busy indicator is cleared in finally.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.SimpleFormDialog;
import be.re.webdav.Client;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

public class AddLabel
{
public static void main(final String[] args) throws Exception
    {
    ResourceBundle bundle;
    Map fields;
    if(args.length == 0)
        {
        Util.report(null, Util.getResource("err_no_selection"), true);
        return;
        }
    bundle = ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
    fields =
            new SimpleFormDialog(Service.getCurrentFrame(), bundle.getString("title_add_label"),
                    be.re.xml.Util.getDocumentBuilder(null, false).parse(
                            AddLabel.class.getResource("forms/add_set_label.xml").toString()), false, bundle,
                    AddLabel.class.getResource(bundle.getString("help_add_label")), Uivi.getHelpMenuBar()).getFields();
    // Each form value is an array whose first element is used.
    if(fields != null && fields.get("label") != null && fields.get("depth") != null)
        {
        Client client;

        client = new Client();
        try
            {
            Uivi.startBusy();
            for(int i = 0; i < args.length; i++)
                {
                URL url;
                Client.Response response;

                // A malformed argument throws here and stops the remaining URLs.
                url = new URL(args[i]);
                response =
                        client.addLabel(url, (String)((Object [])fields.get("label"))[0], null,
                                (String)((Object [])fields.get("depth"))[0]);
                Uivi.refresh(url);
                try
                    {
                    Util.report(url, response);
                    }
                finally
                    {
                    response.close();
                    }
                }
            }
        finally
            {
            Uivi.endBusy();
            }
        }
    }
}
